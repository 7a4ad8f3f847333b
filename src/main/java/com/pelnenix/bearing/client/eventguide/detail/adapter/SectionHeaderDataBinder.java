/*
 * Section header row that reuses SimpleTextDataBinder with the header layout, so it appears only
 * while its text is non-empty.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;

public class SectionHeaderDataBinder extends SimpleTextDataBinder {

    public SectionHeaderDataBinder(RecyclerViewDataBindAdapter dataBindAdapter, String text) {
        super(dataBindAdapter, R.layout.view_detail_header_section, R.id.view_session_detail_section_header_text, text);
    }
}
