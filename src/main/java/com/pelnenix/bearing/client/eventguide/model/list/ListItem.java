package com.pelnenix.bearing.client.eventguide.model.list;

/**
 * A row of a sectioned list: either a section header or an item row, with the title of its section
 * and the object it shows. An item row may also carry a further object (for example the items of
 * its section) set after it was built.
 *
 * @param <T> the type of the object a row shows
 */
public class ListItem<T> {

    /**
     * The kind of a row.
     */
    public enum ListItemType {
        SECTION_HEADER, LIST_ITEM
    }

    private final ListItemType listItemType;
    private final String sectionHeader;
    private final T listItem;
    private Object listItemObject;

    public ListItem(ListItemType listItemType, String sectionHeader, T listItem) {
        this.listItemType = listItemType;
        this.sectionHeader = sectionHeader;
        this.listItem = listItem;
    }

    public ListItemType getListItemType() {
        return listItemType;
    }

    public String getSectionHeader() {
        return sectionHeader;
    }

    public T getListItem() {
        return listItem;
    }

    public Object getListItemObject() {
        return listItemObject;
    }

    public void setListItemObject(Object listItemObject) {
        this.listItemObject = listItemObject;
    }
}
