/*
 * Presents the user's saved schedule items as a sectioned list with one header row and one content
 * row for each hour of the day. The 24 hourly sections are built once into a static list that
 * every instance shares, so each refresh fills the same ListItem objects. refreshData loads the
 * saved items on a background thread and attaches to each hour the items whose meridiem date
 * matches the section text. It also rebuilds the date-and-hour lookup behind
 * getGroupedScheduleItems and refreshes the static expandedScheduleItems list before didFinishLoad
 * runs. Parceling carries only the superclass state, the detail-view flag and the expanded items.
 */
package com.pelnenix.bearing.client.eventguide.model.list;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.util.date.DateUtility;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HourlyScheduleItemModel extends Model<List<ListItem<ScheduleItem>>> implements Parcelable, ISectionedModel {

    private static final String TAG = HourlyScheduleItemModel.class.getSimpleName();

    boolean isDetailView;
    /**
     * Static and shared by all instances; it is cleared and then replaced on each refresh and on
     * unparceling.
     */
    public static List<ScheduleItem> expandedScheduleItems = new ArrayList<ScheduleItem>();
    /**
     * Held while initGroupedScheduleItems clears and refills groupedScheduleItems.
     */
    public static final Object lock = new Object();
    List<ListItem<ScheduleItem>> _data;
    String _search;
    /**
     * Static cache of the 48 hourly rows, built once by getHourlySections; _data ends up pointing
     * at this same list.
     */
    private static List<ListItem<ScheduleItem>> defaultScheduleListData;
    /**
     * Keyed first by formatted date and hour joined with no separator, then by start time
     * interval; initGroupedScheduleItems fills it.
     */
    private Map<String, Map<ScheduleItem.TimeInterval, List<ScheduleItem>>> groupedScheduleItems = new HashMap<String, Map<ScheduleItem.TimeInterval, List<ScheduleItem>>>();
    MyScheduleHandler handler = new MyScheduleHandler();


    // Constructors

    public HourlyScheduleItemModel(boolean isDetailView) {
        this.isDetailView = isDetailView;


        // Detail views skip the hourly sections, so _data stays null until refreshData runs.
        if (!isDetailView) {
            defaultScheduleListData = getHourlySections();
            _data = getHourlySections();
        }
    }

    public HourlyScheduleItemModel() {
        this(false);
    }

    private HourlyScheduleItemModel(Parcel in) {
        // The fields are read first so that isDetailView is known before the sections are built.
        readFromParcel(in);

        if (!isDetailView) {
            defaultScheduleListData = getHourlySections();
            _data = getHourlySections();
        }
    }

    // Model implementation

    @Override
    public int getCount() {
        return _data != null ? _data.size() : 0;
    }

    @Override
    public ListItem<ScheduleItem> getItem(int position) {
        // There is no bounds check, so once _data is set, a position outside 0 to getCount() - 1
        // throws.
        return _data != null ? _data.get(position) : null;
    }

    @Override
    public void loadWithMore(boolean requestMore) {
        // Always a full rebuild; requestMore is ignored because hasMore is always false.
        refreshData();
    }

    @Override
    public boolean isEmpty() {
        return getState() == ModelState.needsReload || _data.size() > 0;
    }

    @Override
    public boolean hasMore() {
        return false;
    }

    @Override
    public String getHeaderStringForPosition(int position) {
        return _data.get(position).getSectionHeader();
    }

    /**
     * Reloads the saved schedule items in the background and sorts them into the hourly sections.
     */
    public synchronized void refreshData() {
        // The synchronized modifier covers only scheduling the task; doInBackground runs later on
        // another thread, outside this monitor. _data is replaced on that thread, and
        // didFinishLoad runs on the main thread in onPostExecute.
        AsyncTaskInstrumentation.execute(new AsyncTask<Void, Void, Void>() {
            List<ListItem<ScheduleItem>> listItems = new ArrayList<ListItem<ScheduleItem>>();

            @SuppressWarnings("unchecked")
            @Override
            protected Void doInBackground(Void... params) {
                // Returns the shared static list, so the items edited below are the same objects
                // that other instances hold.
                listItems = getHourlySections();

                if (listItems == null) {
                    listItems = new ArrayList<ListItem<ScheduleItem>>();
                }

                List<ScheduleItem> loadedOccurrences = MyScheduleItemModel.loadSaved();

                // Rebuilt before the sections are filled, so getGroupedScheduleItems reflects the
                // same loaded items as the list.
                initGroupedScheduleItems(loadedOccurrences);

                HashMap<String, List<ScheduleItem>> sectionMap = new HashMap<String, List<ScheduleItem>>();


                ScheduleItem occurrence;
                for (int i = 0; i < listItems.size(); ++i) {
                    String time = listItems.get(i).getSectionHeader();
                    // Each hour has a header row and a content row with the same text, so the
                    // items are collected for the first row of the pair and the second row reuses
                    // that list, giving both rows the same object. An item goes into a section
                    // only when getMeridiemDate equals the section text exactly.
                    if (!sectionMap.containsKey(time)) {
                        sectionMap.put(time, new ArrayList<ScheduleItem>());
                        for (int j = 0; j < loadedOccurrences.size(); ++j) {
                            occurrence = loadedOccurrences.get(j);
                            if (time.equals(occurrence.getMeridiemDate())) {
                                sectionMap.get(time).add(occurrence);
                            }
                        }
                    }
                    if (sectionMap.get(time).size() == 0) {
                        // A section with no matching items gets Constants.NULL_LIST in place of
                        // its empty list.
                        sectionMap.put(time, Constants.NULL_LIST);
                    }
                    listItems.get(i).setListItemObject(sectionMap.get(time));
                }

                _data = listItems;

                if (expandedScheduleItems != null) {
                    // The old list is emptied, then replaced by the list the handler builds from
                    // the new _data.
                    expandedScheduleItems.clear();
                    expandedScheduleItems = handler.getExpandedScheduleItems(_data);
                }

                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                didFinishLoad();
            }
        });
    }

    final List<ListItem<ScheduleItem>> getHourlySections() {
        final Resources res = ApplicationDelegate.getContext().getResources();
        String meridian;
        // Built only on the first call; later calls return the same list, so the constructors
        // assigning defaultScheduleListData to this result leave it unchanged.
        if (defaultScheduleListData == null) {
            defaultScheduleListData = new ArrayList<ListItem<ScheduleItem>>();
            // i runs over the 24 hours. i = 0 becomes 12 with the am string, 1 to 11 keep their
            // value with am, 12 stays 12 with pm, and 13 to 23 drop by 12 with pm, so 13 becomes 1
            // and 23 becomes 11.
            for (int i = 0; i < 24; i++) {
                meridian = res.getString(R.string.my_schedule_meridian_am);
                int hour = i;
                if (i > 11) {
                    meridian = res.getString(R.string.my_schedule_meridian_pm);
                }
                if (hour > 12) {
                    hour = hour - 12;
                }
                if (i == 0) {
                    hour = 12;
                }

                String hourString = res.getString(R.string.my_schedule_hour_format, hour, meridian);

                // Each hour adds a header row and a content row with the same text, giving 48
                // entries; refreshData relies on this pairing.
                defaultScheduleListData.add(new ListItem<ScheduleItem>(ListItem.ListItemType.SECTION_HEADER, hourString, null));
                defaultScheduleListData.add(new ListItem<ScheduleItem>(ListItem.ListItemType.LIST_ITEM, hourString, null));
            }
        }

        return defaultScheduleListData;
    }

    public void setQuery(String query) {
        _search = query;
    }

    public String getQuery() {
        return _search;
    }

    @Override
    protected void readFromParcel(Parcel in) {
        // Reads in the order that writeToParcel writes: superclass state, then the flag as 1 or 0,
        // then the typed list of expanded items, which replaces the static list.
        super.readFromParcel(in);
        isDetailView = in.readInt() == 1;
        expandedScheduleItems.clear();
        expandedScheduleItems = in.createTypedArrayList(ScheduleItem.CREATOR);
    }

    /*
     ** (non-Javadoc)
     *
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {

        // The write order must match readFromParcel exactly.
        super.writeToParcel(parcel, flags);
        parcel.writeInt(isDetailView ? 1 : 0);
        parcel.writeTypedList(expandedScheduleItems);
    }

    /*
     ** (non-Javadoc)
     *
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Build/initialize a lookup map of schedule items keyed by start date and hour, then by
     * start time interval. The map is rebuilt while holding the shared lock.
     *
     * @param scheduleItems the list of schedule items to group
     */
    final void initGroupedScheduleItems(List<ScheduleItem> scheduleItems) {
        // A null list leaves the previous grouping in place.
        if (scheduleItems != null) {
            String date;
            String hour;
            String key;
            Date startDate;
            ScheduleItem.TimeInterval interval;
            Map<ScheduleItem.TimeInterval, List<ScheduleItem>> itemsGroupedByTimeInterval;

            if (groupedScheduleItems == null) {
                groupedScheduleItems = new HashMap<String, Map<ScheduleItem.TimeInterval, List<ScheduleItem>>>();
            }

            synchronized (lock) {
                groupedScheduleItems.clear();
                for (ScheduleItem scheduleItem : scheduleItems) {
                    if (scheduleItem != null) {
                        startDate = scheduleItem.getStartDatetime();
                        date = DateUtility.formattedTimestamp("yyyy-MM-dd", startDate);
                        hour = DateUtility.formattedTimestamp("h a", startDate);
                        // The date and hour strings are joined with nothing between them, the same
                        // way getGroupedScheduleItems builds its key, so callers must pass strings
                        // in these two formats.
                        key = date + hour;

                        itemsGroupedByTimeInterval = groupedScheduleItems.get(key);
                        if (itemsGroupedByTimeInterval == null) {
                            itemsGroupedByTimeInterval = new HashMap<ScheduleItem.TimeInterval, List<ScheduleItem>>();
                            groupedScheduleItems.put(key, itemsGroupedByTimeInterval);
                        }

                        interval = scheduleItem.getStartTimeInterval();

                        // An item with no start interval still creates its hour entry but is not
                        // added to any interval list.
                        if (interval != null) {
                            if (itemsGroupedByTimeInterval.get(interval) == null) {
                                itemsGroupedByTimeInterval.put(interval, new ArrayList<ScheduleItem>());
                            }
                            itemsGroupedByTimeInterval.get(interval).add(scheduleItem);
                        }
                    }
                }
            }
        }
    }

    /**
     * @param date The date of the item(s) to fetch, as "yyyy-MM-dd"
     * @param hour The hour of the item(s) to fetch, as "h a"
     * @return the map of items for that hour grouped by start time interval, or null if there is none.
     */
    public Map<ScheduleItem.TimeInterval, List<ScheduleItem>> getGroupedScheduleItems(String date, String hour) {
        // Returns null when no saved item started in that hour; this read does not take lock.
        return groupedScheduleItems.get(date + hour);
    }

    public static final Parcelable.Creator<HourlyScheduleItemModel> CREATOR = new Parcelable.Creator<HourlyScheduleItemModel>() {
        public HourlyScheduleItemModel createFromParcel(Parcel in) {
            return new HourlyScheduleItemModel(in);
        }

        public HourlyScheduleItemModel[] newArray(int size) {
            return new HourlyScheduleItemModel[size];
        }
    };
}
