/*
 * Paging state of a multilevel list: the page offset and the query's total count.
 */
package com.pelnenix.bearing.client.eventguide.list.multilevel;

/**
 * Where a multilevel list's page starts, and how many records its query has in all (-1 until it is
 * counted).
 */
class MLLDefinition {
    private int offset;
    /**
     * -1 marks "not counted yet". The setter is named setTotalRecordCount.
     */
    int totalRecordsCount = -1;

    int getOffset() {
        return offset;
    }

    void setOffset(int offset) {
        this.offset = offset;
    }

    int getTotalRecordsCount() {
        return totalRecordsCount;
    }

    void setTotalRecordCount(int totalRecordsCount) {
        this.totalRecordsCount = totalRecordsCount;
    }
}
