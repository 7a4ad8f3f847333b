/*
 * Draws one hour of a day's schedule as four quarter-hour rows, each holding a RelativeLayout of
 * item cards. setupView clears all four rows, records the current time when the bound date is
 * today, and builds one card per item. When an interval has more than one card, it adds a toggle
 * button and lays the cards out either stacked or as a column. Whether a group is expanded is kept
 * in the shared HourlyScheduleItemModel.expandedScheduleItems set, so a later bind restores the
 * same layout. Clicks go either to the toggle logic or to detail navigation. update, also run on
 * every invalidate, re-queries each card's invitee state and refreshes the current-time marker.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.model.list.HourlyScheduleItemModel;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.myschedule.adapter.ScheduleItemDataSourceAdapter;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.StyledImageView;
import com.pelnenix.view.StyledLinearLayout;
import com.pelnenix.view.StyledRelativeLayout;
import com.pelnenix.view.StyledTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * View representing one hour, split into 15 minute intervals, in the daily schedule summary.
 */
public class SummaryScheduleItemView extends StyledLinearLayout implements View.OnClickListener {
    private static final String TAG =
            ScheduleItemDataSourceAdapter.class.getSimpleName();

    /**
     * Inflated into this view by the constructor. The four interval rows and their card lists are
     * later looked up by id inside this layout.
     */
    public static int LAYOUT_RESOURCE_ID = R.layout.list_item_my_schedule_item;
    /**
     * inflate is given this as the root, so it attaches the layout and returns this view itself.
     * Lookups through this field therefore search the inflated children.
     */
    public StyledLinearLayout scheduleHourlyView;
    /**
     * Cache from whole dp values to pixel values, filled lazily by dpToPixels(int).
     */
    private SparseIntArray dpToPixels;
    /**
     * Stays null until a bind for today's date. It then holds the bound day and hour, combined
     * with the minute and second at bind time. updateTimeIndicator checks it to decide whether
     * this row is the current hour.
     */
    private Calendar calendar;
    /**
     * Used for the "is today" check, for parsing the bound hour and for reading the current time.
     * updateTimeIndicator does nothing while it is null.
     */
    private TimeZone timeZone;

    // Builds the navigation urls for the schedule item cards.
    private MyScheduleHandler handler = new MyScheduleHandler();

    /**
     * Stored as a tag on each toggle button and names the action the next click performs. EXPANDED
     * means the cards are stacked and a click spreads them out. STACKED means they are spread out
     * and a click stacks them.
     */
    private enum ToggleButtonStates {
        EXPANDED,
        STACKED,
        GONE,
    }

    /**
     * Passes no attribute set to the parent constructor. The time zone and calendar stay null
     * until setTimeZone and setupView are called.
     */
    public SummaryScheduleItemView(Context context) {
        super(context, null);
        scheduleHourlyView = (StyledLinearLayout)LayoutInflater.from(context).inflate(LAYOUT_RESOURCE_ID, this);
        dpToPixels = new SparseIntArray();
    }

    /**
     * Binding function for the view to apply data to the various views
     * @param date the day the schedule items belong to
     * @param hour the hour the schedule items belong to
     * @param groupedItems items to display
     */
    public void setupView(String date, String hour, Map<ScheduleItem.TimeInterval, List<ScheduleItem>> groupedItems) {
        // Setup the 15 minute wide intervals
        HashMap<ScheduleItem.TimeInterval, StyledLinearLayout> intervalViews = new HashMap<ScheduleItem.TimeInterval, StyledLinearLayout>();

        // All four rows are reset before any cards are added. This clears the cards and indicator
        // left by an earlier bind, so cards never pile up across binds.
        intervalViews.put(ScheduleItem.TimeInterval.INTERVAL_00, initialize15MinuteIntervalView(ScheduleItem.TimeInterval.INTERVAL_00));
        intervalViews.put(ScheduleItem.TimeInterval.INTERVAL_15, initialize15MinuteIntervalView(ScheduleItem.TimeInterval.INTERVAL_15));
        intervalViews.put(ScheduleItem.TimeInterval.INTERVAL_30, initialize15MinuteIntervalView(ScheduleItem.TimeInterval.INTERVAL_30));
        intervalViews.put(ScheduleItem.TimeInterval.INTERVAL_45, initialize15MinuteIntervalView(ScheduleItem.TimeInterval.INTERVAL_45));

        // Must run before updateTimeIndicator at the end of this method, because it sets the
        // calendar field that method checks.
        setupCurrentTimeIndicator(date, hour);

        // With no items, only the :00 row is hidden. The other three rows stay visible with empty
        // card lists.
        if ((groupedItems == null) || (groupedItems.isEmpty()))  {
            intervalViews.get(ScheduleItem.TimeInterval.INTERVAL_00).setVisibility(GONE);
        } else {
            // Holds the model's shared lock while this method reads expandedScheduleItems and lays
            // out the cards.
            synchronized (HourlyScheduleItemModel.lock) {
                // Declared outside the interval loop and never reset. Once one item is found in
                // the expanded set, the flag stays true for every interval visited after it, in
                // the map's key order.
                boolean expanded = false;
                for (ScheduleItem.TimeInterval timeInterval : groupedItems.keySet()) {
                    StyledLinearLayout scheduleItemIntervalView = intervalViews.get(timeInterval);

                    List<ScheduleItem> timeIntervalItems = groupedItems.get(timeInterval);
                    // A null or empty list leaves that row with no cards and no toggle button.
                    if (timeIntervalItems == null || timeIntervalItems.size() <= 0) {
                        continue;
                    }

                    // The :00 row may have been hidden by an earlier bind, so it is shown again
                    // when it has items. Any other non-empty interval hides it when :00 has
                    // nothing.
                    if (timeInterval == ScheduleItem.TimeInterval.INTERVAL_00) {
                        intervalViews.get(ScheduleItem.TimeInterval.INTERVAL_00).setVisibility(VISIBLE);
                    } else if (groupedItems.get(ScheduleItem.TimeInterval.INTERVAL_00) == null
                            || groupedItems.get(ScheduleItem.TimeInterval.INTERVAL_00).isEmpty()) {
                        intervalViews.get(ScheduleItem.TimeInterval.INTERVAL_00).setVisibility(GONE);
                    }

                    // Ids restart at 100001 for every interval, so cards in different rows share
                    // ids. That is harmless because each card list is searched separately. The
                    // textDate counter becomes each card's plain tag, 0 to n-1 in insertion order.
                    // The stack and expand methods use findViewWithTag with these tags, since
                    // bringToFront later reorders the children.
                    int cardItemId = 100001;
                    int textDate = 0;

                    // populate the cards for this particular time interval
                    StyledRelativeLayout parent = (StyledRelativeLayout) scheduleItemIntervalView.findViewById(R.id.cc_my_schedule_item_card_list);
                    for (ScheduleItem item : timeIntervalItems) {
                        // The card is inflated without being attached, and then added to the list
                        // below.
                        RelativeLayout cardLayout = setupScheduleItemCardData(item, parent);

                        if (HourlyScheduleItemModel.expandedScheduleItems.contains(item)) {
                            expanded = true;
                        }

                        // Both tag forms are used: setTag(Object) holds the index, and the keyed
                        // tag set inside setupScheduleItemCardData holds the ScheduleItem. These
                        // are separate slots on a View.
                        cardLayout.setId(cardItemId++);
                        cardLayout.setTag(textDate++);
                        parent.addView(cardLayout);

                        // onClick tells cards from the toggle button by id and by the id of the
                        // view's parent.
                        cardLayout.setOnClickListener(this);
                    }

                    // A single card gets no toggle button and keeps the layout params it was
                    // inflated with.
                    if (timeIntervalItems.size() > 1) {
                        // The button is added after all cards, so the child count is the card
                        // count plus one. Both layout methods rely on that when they compute
                        // childCount - 1. The initial EXPANDED state is overwritten if the group
                        // is shown expanded.
                        ImageButton imageButton = getImageButton(timeInterval, R.drawable.schedule_expand, ToggleButtonStates.EXPANDED);
                        parent.addView(imageButton);

                        if (expanded) {
                            // Non-animated, because these cards have not been laid out yet. Their
                            // positions are applied in posted runnables.
                            setupCardLayoutExpanded(timeInterval, parent, false);
                        } else {
                            setupCardLayoutContracted(timeInterval, parent);
                        }
                    }
                }
            }
        }

        // Marks the current quarter once the rows are built, if this view shows the current hour
        // of today.
        updateTimeIndicator();
    }


    /**
     * If we view today's hourly schedule, it indicates the 15 minute interval the user is currently in.
     */
    public void updateTimeIndicator() {
        // The bound calendar must be set, not in the distant past and in the current hour, as
        // judged by DateUtility, and a time zone must be set.
        if (calendar != null
                && !DateUtility.isDistantPast(calendar.getTime())
                && DateUtility.isCurrentHour(calendar)
                && getTimeZone() != null) {
            // This local variable hides the field. The field holds the bound hour, while this one
            // holds the present moment in the configured zone.
            Calendar calendar = Calendar.getInstance(getTimeZone());
            showCurrentTimeIndicator(calendar);
            getTimeTillNextMarkerUpdate(calendar);
        }
    }

    /**
     * Every invalidate also runs update, which re-queries invitee state for every card and
     * refreshes the time marker.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        update();
    }

    /**
     * The next marker update time is the next 15 minute mark. For example, if the user is currently
     * in 10:22, the next mark is 10:30; in the last interval of the hour it is 10:59:59. We subtract
     * the current time from this future time in order to find out when to trigger the next update.
     *
     * @param calendar the current time
     *
     * @return the difference in milliseconds, representing the next time marker update
     */
    private long getTimeTillNextMarkerUpdate(Calendar calendar) {
        // Next marker update is every 15 minutes
        Calendar nextMarkerUpdateCalendar = (Calendar) calendar.clone();
        // The target is a clone, so the caller's calendar keeps the current time for the
        // subtraction at the end.
        ScheduleItem.TimeInterval timeInterval = DateUtility.getTimeInterval(nextMarkerUpdateCalendar);

        int minute = 0;
        int seconds = 0;
        switch (timeInterval) {
            case INTERVAL_00:
                minute = 15;
                break;

            case INTERVAL_15:
                minute = 30;
                break;

            // The last quarter targets 59:59 of the same hour instead of the next hour's :00, so
            // only the minute and second fields need setting. For example, from 10:50:00.000 the
            // result is 599000 ms.
            case INTERVAL_45:
                minute = 59;
                seconds = 59;
                break;

            case INTERVAL_30:
                minute = 45;
                break;

            default:
                break;
        }

        // Example: the interval is INTERVAL_15 and the time is 10:22:10.500. The target becomes
        // 10:30:00.000, giving 469500 ms.
        nextMarkerUpdateCalendar.set(Calendar.MINUTE, minute);
        nextMarkerUpdateCalendar.set(Calendar.SECOND, seconds);
        nextMarkerUpdateCalendar.set(Calendar.MILLISECOND, 0);

        return nextMarkerUpdateCalendar.getTimeInMillis() - calendar.getTimeInMillis();
    }

    private void showCurrentTimeIndicator(Calendar calendar) {
        ScheduleItem.TimeInterval currentTimeInterval = DateUtility.getTimeInterval(calendar);
        // The :00 row never shows the indicator. For other quarters, the current row's marker is
        // shown and the marker of the row before it is hidden.
        if (currentTimeInterval != ScheduleItem.TimeInterval.INTERVAL_00) {
            StyledLinearLayout scheduleItem15MinuteView = getIntervalLayout(currentTimeInterval);

            View currentTimeIndicator = scheduleItem15MinuteView.findViewById(R.id.cc_my_schedule_card_current_time_indicator);
            currentTimeIndicator.setVisibility(View.VISIBLE);

            resetPreviousInterval(calendar, currentTimeInterval);
        }
    }

    /**
     * Hides the marker left on the previous row when time has moved into a new quarter. Nothing is
     * hidden for INTERVAL_15, because the :00 row never shows a marker.
     */
    private void resetPreviousInterval(Calendar calendar, ScheduleItem.TimeInterval currentTimeInterval) {
        ScheduleItem.TimeInterval previousInterval = null;
        switch (currentTimeInterval) {
            case INTERVAL_00:
                break;

            case INTERVAL_15:
                break;

            case INTERVAL_45:
                // Looks two seconds ahead. If getTimeInterval reports INTERVAL_00 for that moment,
                // the hour is about to end and the :45 row's own marker is hidden. Otherwise the
                // :30 row's marker is hidden.
                Calendar currentTime = (Calendar) calendar.clone();
                currentTime.add(Calendar.SECOND, 2);

                ScheduleItem.TimeInterval newInterval = DateUtility.getTimeInterval(currentTime);
                if (newInterval == ScheduleItem.TimeInterval.INTERVAL_00) {
                    previousInterval = ScheduleItem.TimeInterval.INTERVAL_45;
                }
                else {
                    previousInterval = ScheduleItem.TimeInterval.INTERVAL_30;
                }
                break;

            case INTERVAL_30:
                previousInterval = ScheduleItem.TimeInterval.INTERVAL_15;
                break;

            default:
                break;
        }

        if (previousInterval != null) {
            StyledLinearLayout scheduleItem15MinuteView = getIntervalLayout(previousInterval);

            StyledRelativeLayout parent = (StyledRelativeLayout) scheduleItem15MinuteView.findViewById(R.id.cc_my_schedule_item_card_list);
            // The null check is on the card list only; the indicator itself is looked up in the
            // row without a check.
            if (parent != null) {
                View currentTimeIndicator = scheduleItem15MinuteView.findViewById(R.id.cc_my_schedule_card_current_time_indicator);
                currentTimeIndicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Maps a quarter to its row id. Any unlisted value falls back to the :00 row.
     */
    private StyledLinearLayout getIntervalLayout(ScheduleItem.TimeInterval timeInterval) {
        int layoutId = R.id.cc_my_schedule_interval_00;
        switch (timeInterval) {
            case INTERVAL_00:
                layoutId = R.id.cc_my_schedule_interval_00;
                break;

            case INTERVAL_15:
                layoutId = R.id.cc_my_schedule_interval_15;
                break;

            case INTERVAL_45:
                layoutId = R.id.cc_my_schedule_interval_45;
                break;

            case INTERVAL_30:
                layoutId = R.id.cc_my_schedule_interval_30;
                break;

            default:
                break;
        }

        return (StyledLinearLayout) scheduleHourlyView.findViewById(layoutId);
    }

    /**
     * The calendar is built only when the bound date is today.
     */
    private void setupCurrentTimeIndicator(String date, String hour) {
        if (DateUtility.isToday(date, getTimeZone())) {
            calendar = Calendar.getInstance(getTimeZone());
            // The current minute and second are read before setTime replaces every field. They are
            // then put back on the bound day and hour.
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);

            // The date and hour strings are joined with one space and parsed with the pattern
            // "yyyy-MM-dd h a", so the hour must be in 12-hour form with an AM/PM marker. For
            // example, an hour of "3 PM" yields 15:mm:ss on the bound day, using the saved minute
            // and second.
            calendar.setTime(DateUtility.stringToDate(
                    "yyyy-MM-dd h a",
                    String.format("%s %s", date, hour),
                    getTimeZone()
            ));

            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, second);
        }
    }

    /*************************************************************************************************
     *  Card contracted / expanded layout animation logic
     *************************************************************************************************/

    /**
     * Stacks the cards, offsetting each card in display order by 2 dp
     * @param timeInterval the interval the schedule item belongs to
     * @param parent the layout that houses the hourly schedule view for this time interval
     */
    private void setupCardLayoutContracted(ScheduleItem.TimeInterval timeInterval, StyledRelativeLayout parent) {
        // The child count includes the toggle button, so three children means at least two cards.
        int childCount = parent.getChildCount();

        // Only stack when there are at least two cards besides the toggle button
        if(childCount >= 3) {
            int scheduleItemCount = childCount - 1;

            // Both starting offsets equal the card count minus one, capped at 3 dp units. The same
            // offsets are used for left and top.
            int leftOffset = 0;
            if (scheduleItemCount >= 4) {
                leftOffset = 3;
            } else if (scheduleItemCount == 3) {
                leftOffset = 2;
            } else if (scheduleItemCount == 2) {
                leftOffset = 1;
            }

            int topOffset = 0;
            if (scheduleItemCount >= 4) {
                topOffset = 3;
            } else if (scheduleItemCount == 3) {
                topOffset = 2;
            } else if (scheduleItemCount == 2) {
                topOffset = 1;
            }

            int rightOffset = 0;

            // Move background schedule item cards
            for (int currentItem = scheduleItemCount - 1; currentItem >= 0; --currentItem) {
                // In order to remove overlapping sub-pixel artifact to cards, start drawing
                // from last to first child
                RelativeLayout scheduleItemCard = (RelativeLayout) parent.findViewWithTag(currentItem);

                ScheduleItem item = (ScheduleItem) scheduleItemCard.getTag(R.id.cc_my_schedule_card_schedule_item);
                // Dropping each card's item from the shared set records this group as stacked for
                // later binds.
                HourlyScheduleItemModel.expandedScheduleItems.remove(item);

                // New params with no rules and no bottom margin replace any top margin set by the
                // expanded layout. All cards therefore overlap from the list's top-left corner,
                // shifted only by these margins.
                RelativeLayout.LayoutParams toSummaryParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                if (currentItem <= 3) {
                    toSummaryParams.leftMargin = dpToPixels(leftOffset) * 2;
                    --leftOffset;

                    toSummaryParams.topMargin = dpToPixels(topOffset) * 2;
                    --topOffset;

                    toSummaryParams.rightMargin = dpToPixels(rightOffset) * 2;
                    ++rightOffset;
                }
                else {
                    toSummaryParams.leftMargin = dpToPixels(leftOffset) * 2;
                    toSummaryParams.topMargin = dpToPixels(topOffset) * 2;
                    toSummaryParams.rightMargin = dpToPixels(rightOffset) * 2;
                }

                // bringToFront moves the card to the end of the child order, which is also drawing
                // order. Because the walk goes backwards, card 0 ends up drawn on top.
                scheduleItemCard.bringToFront();
                scheduleItemCard.setLayoutParams(toSummaryParams);
            }

            // update the toggle button and bring it in front of the cards
            ImageButton animateScheduleItemsButton = (ImageButton) parent.findViewById(R.id.cc_my_schedule_card_animate_button);
            animateScheduleItemsButton.setBackgroundResource(R.drawable.schedule_expand);
            animateScheduleItemsButton.setTag(R.id.cc_my_schedule_card_animate_button_tag_time_interval, timeInterval);
            animateScheduleItemsButton.setTag(R.id.cc_my_schedule_card_animate_button_tag_button_state, ToggleButtonStates.EXPANDED);
            parent.bringChildToFront(animateScheduleItemsButton);
        }
    }

    /**
     * Moves the cards to their final location in the expanded card display order
     * @param timeInterval the interval the schedule item belongs to
     * @param parent the layout that houses the hourly schedule view for this time interval
     */
    private void setupCardLayoutExpanded(ScheduleItem.TimeInterval timeInterval, StyledRelativeLayout parent, boolean animate) {
        // Spreads the cards into a column at full width and records each item in the expanded set.
        // The contains check keeps the same item from being added twice.
        int childCount = parent.getChildCount();
        List<Animator> animationSet = new ArrayList<Animator>();

        for (int currentItem = 0; currentItem < childCount - 1; ++currentItem) {
            RelativeLayout scheduleItemCard = (RelativeLayout) parent.findViewWithTag(currentItem);
            ScheduleItem item = (ScheduleItem) scheduleItemCard.getTag(R.id.cc_my_schedule_card_schedule_item);
            if (!HourlyScheduleItemModel.expandedScheduleItems.contains(item)) {
                HourlyScheduleItemModel.expandedScheduleItems.add(item);
            }

            final RelativeLayout.LayoutParams toParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            toParams.leftMargin = 0;
            toParams.rightMargin = 0;

            if (animate) {
                // Each card sits one card height per index below the first. For example, with a
                // 120 px card, index 2 gets a top margin of 240 px. During a click the cards are
                // already laid out, so the heights are real.
                toParams.topMargin = (scheduleItemCard.getHeight() * currentItem);
                // The from-values are the card's current params object. The animators write into
                // that same object, and toParams serves only as the target values.
                final RelativeLayout.LayoutParams fromParams = (RelativeLayout.LayoutParams) scheduleItemCard.getLayoutParams();

                animationSet.addAll(getMarginAnimation(scheduleItemCard, fromParams, toParams));
            }
            else {
                final int itemIdx = currentItem;
                // During binding the card has not been measured, so its height would read 0 and
                // every card would sit at the top. Posting defers the read until after layout.
                scheduleItemCard.post(new Runnable() {
                    @Override
                    public void run() {
                        toParams.topMargin = (scheduleItemCard.getHeight() * itemIdx);
                        scheduleItemCard.setLayoutParams(toParams);
                    }
                });
            }
        }

        // update the toggle button
        ImageButton animateScheduleItemsButton = (ImageButton) parent.findViewById(R.id.cc_my_schedule_card_animate_button);
        // After expanding, the button shows the contract drawable and the STACKED state, so the
        // next click stacks the group. Unlike stacking, no bring-to-front is done here.
        animateScheduleItemsButton.setBackgroundResource(R.drawable.schedule_contract);
        animateScheduleItemsButton.setTag(R.id.cc_my_schedule_card_animate_button_tag_time_interval, timeInterval);
        animateScheduleItemsButton.setTag(R.id.cc_my_schedule_card_animate_button_tag_button_state, ToggleButtonStates.STACKED);

        if (animate) {
            AnimatorSet animation = new AnimatorSet();
            animation.playTogether(animationSet);
            // All four margin animators for every card run together for 200 ms; this duration
            // overrides theirs.
            animation.setDuration(200);
            animation.start();
        }
    }

    /*************************************************************************************************
     *  Card layout logic
     *************************************************************************************************/

    /**
     * @param dp the value in dp that should be converted
     * @return the equivalent value in pixels
     */
    private int dpToPixels(int dp) {
        // Results are cached by dp value. applyDimension scales by the display density, and the
        // cast truncates. For example, at density 1.5, 1 dp gives 1.5, stored as 1 px; 3 dp at
        // density 2.0 gives 6 px.
        int px;
        if (dpToPixels.indexOfKey(dp) >= 0) {
            px = dpToPixels.get(dp);
        }
        else {
            px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
            dpToPixels.put(dp, px);
        }

        return px;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    private StyledLinearLayout initialize15MinuteIntervalView(ScheduleItem.TimeInterval timeInterval) {
        int layoutId = R.id.cc_my_schedule_interval_00;

        // The 15-minute marker shows on the :15 and :45 rows. It is INVISIBLE on :00, keeping its
        // space, and GONE on :30, where the 30-minute marker shows instead.
        int marker15Visibility = View.VISIBLE;
        int marker30Visibility = View.GONE;

        switch (timeInterval) {
            case INTERVAL_00:
                layoutId = R.id.cc_my_schedule_interval_00;
                marker15Visibility = View.INVISIBLE;
                marker30Visibility = View.GONE;
                break;

            case INTERVAL_15:
                layoutId = R.id.cc_my_schedule_interval_15;
                marker15Visibility = View.VISIBLE;
                marker30Visibility = View.GONE;
                break;

            case INTERVAL_45:
                layoutId = R.id.cc_my_schedule_interval_45;
                marker15Visibility = View.VISIBLE;
                marker30Visibility = View.GONE;
                break;

            case INTERVAL_30:
                layoutId = R.id.cc_my_schedule_interval_30;
                marker15Visibility = View.GONE;
                marker30Visibility = View.VISIBLE;
                break;

            default:
                break;
        }

        StyledLinearLayout scheduleItem15MinuteView = (StyledLinearLayout) scheduleHourlyView.findViewById(layoutId);


        View marker15Minute = scheduleItem15MinuteView.findViewById(R.id.cc_my_schedule_item_card_15_minute_marker);
        marker15Minute.setVisibility(marker15Visibility);

        View marker30Minute = scheduleItem15MinuteView.findViewById(R.id.cc_my_schedule_item_card_30_minute_marker);
        marker30Minute.setVisibility(marker30Visibility);

        View currentTimeIndicator = scheduleItem15MinuteView.findViewById(R.id.cc_my_schedule_card_current_time_indicator);
        // Resets the indicator and removes every child of the card list, including any toggle
        // button from an earlier bind.
        currentTimeIndicator.setVisibility(View.INVISIBLE);

        StyledRelativeLayout scheduleCardList = (StyledRelativeLayout) scheduleItem15MinuteView.findViewById(R.id.cc_my_schedule_item_card_list);
        scheduleCardList.removeAllViews();

        return scheduleItem15MinuteView;
    }

    private RelativeLayout setupScheduleItemCardData(ScheduleItem item, StyledRelativeLayout parent) {
        // Inflated with attachToRoot set to false, so the card gets layout params from the card
        // list but is not added to it here.
        RelativeLayout scheduleItemCard = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.list_item_my_schedule_item_card, parent, false);
        scheduleItemCard.setTag(R.id.cc_my_schedule_card_schedule_item, item);

        final StyledTextView activityName = (StyledTextView) scheduleItemCard.findViewById(R.id.cc_my_schedule_item_activity_name);
        final StyledTextView activityDuration = (StyledTextView) scheduleItemCard.findViewById(R.id.cc_my_schedule_item_activity_duration);
        final StyledTextView activityLocation = (StyledTextView) scheduleItemCard.findViewById(R.id.cc_my_schedule_item_activity_location);
        final StyledImageView groupIcon = (StyledImageView) scheduleItemCard.findViewById(R.id.cc_my_schedule_item_group_icon);

        activityName.setText(item.getName());
        activityName.setEllipsize(TextUtils.TruncateAt.END);
        activityName.setSingleLine();

        activityDuration.setText(DateUtility.formatDisplayableStartAndEndTime(item.getStartDatetime(), item.getEndDatetime()));

        String location = item.getLocation();
        if (TextUtils.isEmpty(location)) {
            activityLocation.setVisibility(View.INVISIBLE);
        }
        else {
            activityLocation.setText(location);
            activityLocation.setVisibility(View.VISIBLE);
        }

        // The group icon shows only when hasInvitees reports true. The card is captured, so the
        // icon is set whenever the callback runs.
        ScheduleItem.HasInviteesCallback hasInviteesCallback = new ScheduleItem.HasInviteesCallback() {
            @Override
            public void onCallback(boolean validated, boolean persisted) {
                if (groupIcon != null) {
                    groupIcon.setVisibility(validated ? View.VISIBLE : View.GONE);
                }
            }
        };

        item.hasInvitees(hasInviteesCallback, false);

        {
            final RelativeLayout finalScheduleItemCard = scheduleItemCard;
            // When there is an organizer, the user's own invitee record is fetched before styling
            // the status. Without one, the status is styled straight away with a null invitee.
            // Binding passes false as the second argument, while update passes true.
            ScheduleItem.HasInviteesCallback hasOrganizerCallback = new ScheduleItem.HasInviteesCallback() {
                @Override
                public void onCallback(final boolean hasOrganizer, boolean persisted) {
                    if (hasOrganizer) {
                        ScheduleItem.GetSelfScheduleItemInviteeCallback responseCallback = new ScheduleItem.GetSelfScheduleItemInviteeCallback() {
                            @Override
                            public void onCallback(ScheduleItemInvitee selfInvitee) {
                                setupResponseState(selfInvitee, finalScheduleItemCard, hasOrganizer);
                            }
                        };

                        item.getSelfScheduleItemInvitee(responseCallback);
                    }
                    else {
                        setupResponseState(null, finalScheduleItemCard, hasOrganizer);
                    }
                }
            };

            item.hasOrganizer(hasOrganizerCallback, false);
        }

        return scheduleItemCard;
    }

    private void setupResponseState(ScheduleItemInvitee selfScheduleItemInvitee, RelativeLayout scheduleItemCard, boolean hasOrganizer) {
        // Everything is reset to defaults before a branch restyles the card. This matters because
        // update restyles cards that have already been bound.
        ScheduleItem scheduleItem = (ScheduleItem) scheduleItemCard.getTag(R.id.cc_my_schedule_card_schedule_item);

        final StyledTextView apptState = (StyledTextView) scheduleItemCard.findViewById(R.id.cc_my_schedule_item_response_state);
        apptState.setVisibility(INVISIBLE);
        final StyledTextView activityName = (StyledTextView) scheduleItemCard.findViewById(R.id.cc_my_schedule_item_activity_name);
        activityName.setTextColor(getResources().getColor(android.R.color.black));
        scheduleItemCard.getBackground().setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);

        final boolean isOrganizer = selfScheduleItemInvitee != null && selfScheduleItemInvitee.isOrganizer();
        final ScheduleItemInvitee.State state = selfScheduleItemInvitee != null ? selfScheduleItemInvitee.getState() : null;

        // The branches are tested in order, so an item with an entity record oid shows no status
        // even if the user organizes it.
        if ((scheduleItem != null && !TextUtils.isEmpty(scheduleItem.getEntityRecordOid()))) {
            // This is an appointment on an activity record. Don't display a status.
            apptState.setVisibility(View.INVISIBLE);
        }
        else if ((scheduleItem != null && TextUtils.isEmpty(scheduleItem.getEntityRecordOid())) && isOrganizer ) {
            // The user is the organizer of an appointment without an activity record.
            apptState.setVisibility(View.VISIBLE);
            apptState.setText(com.pelnenix.bearing.R.string.schedule_my_schedule_schedule_item_appointment_host_status);
            apptState.setTypeface(null, Typeface.BOLD_ITALIC);
            apptState.setTextColor(getResources().getColor(R.color.pending_or_host));

            // Check to see if any invitees are present. If not, just display Private as status.
            final StyledTextView finalApptState = apptState;
            ScheduleItem.HasInviteesCallback callback = new ScheduleItem.HasInviteesCallback() {
                @Override
                public void onCallback(boolean hasInvitees, boolean persisted) {
                    if (!hasInvitees) {
                        finalApptState.setTypeface(null, Typeface.NORMAL);
                        finalApptState.setText(com.pelnenix.bearing.R.string.schedule_my_schedule_schedule_item_private_appointment_status);
                    }
                }
            };
            scheduleItem.hasInvitees(callback, false);
        }
        else if ((scheduleItem != null) && !hasOrganizer) {
            // No organizer, so the item was prescheduled.
            apptState.setVisibility(View.VISIBLE);
            apptState.setText(com.pelnenix.bearing.R.string.schedule_my_schedule_schedule_item_prescheduled_appointment_status);
            apptState.setTypeface(null, Typeface.NORMAL);
            apptState.setTextColor(getResources().getColor(R.color.pending_or_host));
        }
        else if(state != null){
            apptState.setVisibility(View.VISIBLE);

            switch (state) {
                case PENDING:
                    apptState.setText(com.pelnenix.bearing.R.string.schedule_my_schedule_schedule_item_appointment_pending_response_status);
                    apptState.setTypeface(null, Typeface.NORMAL);
                    apptState.setTextColor(getResources().getColor(R.color.pending_or_host));
                    break;

                case ACCEPTED:
                    apptState.setText(com.pelnenix.bearing.R.string.schedule_my_schedule_schedule_item_appointment_accepted_status);
                    apptState.setTypeface(null, Typeface.NORMAL);
                    apptState.setTextColor(getResources().getColor(R.color.accepted));
                    break;

                // A declined item also greys the name and tints the card background.
                case DECLINED:
                    apptState.setText(com.pelnenix.bearing.R.string.schedule_my_schedule_schedule_item_appointment_declined_status);
                    apptState.setTypeface(null, Typeface.NORMAL);
                    apptState.setTextColor(getResources().getColor(R.color.declined));

                    activityName.setTextColor(getResources().getColor(R.color.subtitle_override));
                    scheduleItemCard.getBackground().setColorFilter(getResources().getColor(R.color.declined_bg), PorterDuff.Mode.SRC_ATOP);
                    break;

                default:
                    apptState.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    private ImageButton getImageButton(ScheduleItem.TimeInterval timeInterval, int drawableId, ToggleButtonStates buttonState) {
        ImageButton animateScheduleItemsButton = new ImageButton(getContext());
        // Every toggle button gets the same id. Each sits in its own card list, so
        // parent.findViewById finds the right one. onClick also uses this id to tell the button
        // from the cards.
        animateScheduleItemsButton.setId(R.id.cc_my_schedule_card_animate_button);
        animateScheduleItemsButton.setBackgroundResource(drawableId);
        animateScheduleItemsButton.setContentDescription(getContext().getText(com.pelnenix.bearing.R.string.description_my_schedule_expand_contract));
        animateScheduleItemsButton.setOnClickListener(this);
        animateScheduleItemsButton.setTag(R.id.cc_my_schedule_card_animate_button_tag_time_interval, timeInterval);
        animateScheduleItemsButton.setTag(R.id.cc_my_schedule_card_animate_button_tag_button_state, buttonState);
        animateScheduleItemsButton.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Pinned to the bottom-right corner of the card list.
        params.addRule( RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM);
        animateScheduleItemsButton.setLayoutParams(params);

        return animateScheduleItemsButton;
    }

    /*************************************************************************************************
     *  Event handler functions
     *************************************************************************************************/

    @Override
    public void onClick(View v) {
        // Cards have ids from 100001 up, so they never match the button case. They are recognized
        // through their parent's id instead.
        switch (v.getId()) {
            case R.id.cc_my_schedule_card_animate_button:
                onClickToggleButtonShowSchedule(v);
                break;

            default:
                if (v.getParent() != null && ((View)v.getParent()).getId() == R.id.cc_my_schedule_item_card_list) {
                    onClickCardNavigateToDetailView(v);
                }
                break;
        }
    }

    /**
     * The button's parent is the card list, which both layout methods take as their parent
     * argument.
     */
    private void onClickToggleButtonShowSchedule(View v) {
        ImageButton button = (ImageButton) v;

        ScheduleItem.TimeInterval timeInterval = (ScheduleItem.TimeInterval) v.getTag(R.id.cc_my_schedule_card_animate_button_tag_time_interval);
        ToggleButtonStates buttonState = (ToggleButtonStates) v.getTag(R.id.cc_my_schedule_card_animate_button_tag_button_state);

        // The stored state decides the action: EXPANDED animates the cards out, and STACKED stacks
        // them without animation.
        if (buttonState == ToggleButtonStates.EXPANDED) {
            setupCardLayoutExpanded(timeInterval, (StyledRelativeLayout)button.getParent(), true);
        }
        else if (buttonState == ToggleButtonStates.STACKED) {
            setupCardLayoutContracted(timeInterval, (StyledRelativeLayout)button.getParent());
        }
    }

    private void onClickCardNavigateToDetailView(View v){
        ScheduleItem scheduleItem = (ScheduleItem) v.getTag(R.id.cc_my_schedule_card_schedule_item);
        if (scheduleItem != null) {
            String nxUrl = null;

            // Items tied to an entity record open the activity URL, and other items with an oid
            // open the schedule item URL. If neither applies, or the URL is empty, nothing
            // happens.
            if (!TextUtils.isEmpty(scheduleItem.getEntityRecordOid())) {
                nxUrl = handler.getNxUrlForActivity(scheduleItem);
            }
            else if (scheduleItem.getOid() != null) {
                nxUrl = handler.getNxUrlForScheduleItem(scheduleItem);
            }

            if (!TextUtils.isEmpty(nxUrl)) {
                 // Launch base activity with the destination for this nx url
                 IntentBuilder intentBuilder = new IntentBuilder();
                 v.getContext().startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(v.getContext(), nxUrl));
            }
        }
    }

    /*************************************************************************************************
     *  Animation logic
     *************************************************************************************************/

    /**
     * The cards need to animate as the user toggles in between the expanded and contracted state.
     * Returns the card margin animations.
     * @param view the animating view
     * @param fromMargin the margin in pixels to animate from
     * @param toMargin the margin in pixels to animate to
     */
    private List<Animator> getMarginAnimation(final View view, final RelativeLayout.LayoutParams fromMargin, final RelativeLayout.LayoutParams toMargin) {
        List<Animator> animationSet = new ArrayList<Animator>(4);
        // Each animator reads the view's current params on every frame, changes one margin and
        // sets the params back so the change is laid out. The start values are captured now, when
        // the animators are built.
        ValueAnimator topMarginValueAnimator = ValueAnimator.ofInt(fromMargin.topMargin, toMargin.topMargin);
        topMarginValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                Integer value = (Integer) valueAnimator.getAnimatedValue();

                if (value != null && params != null) {
                    params.topMargin = value;
                }

                view.setLayoutParams(params);
            }
        });

        ValueAnimator leftMarginValueAnimator = ValueAnimator.ofInt(fromMargin.leftMargin, toMargin.leftMargin);
        leftMarginValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                Integer value = (Integer) valueAnimator.getAnimatedValue();

                if (value != null && params != null) {
                    params.leftMargin = value;
                }

                view.setLayoutParams(params);
            }
        });

        ValueAnimator rightMarginValueAnimator = ValueAnimator.ofInt(fromMargin.rightMargin, toMargin.rightMargin);
        rightMarginValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                Integer value = (Integer) valueAnimator.getAnimatedValue();

                if (value != null && params != null) {
                    params.rightMargin = value;
                }

                view.setLayoutParams(params);
            }
        });

        // The bottom margin is animated as well, though both the stacked and expanded layouts
        // leave it at 0.
        ValueAnimator bottomMarginValueAnimator = ValueAnimator.ofInt(fromMargin.bottomMargin, toMargin.bottomMargin);
        bottomMarginValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                Integer value = (Integer) valueAnimator.getAnimatedValue();

                if (value != null && params != null) {
                    params.bottomMargin = value;
                }

                view.setLayoutParams(params);
            }
        });

        animationSet.add(bottomMarginValueAnimator);
        animationSet.add(rightMarginValueAnimator);
        animationSet.add(topMarginValueAnimator);
        animationSet.add(leftMarginValueAnimator);

        return animationSet;
    }

    /**
     * Refreshes the invitee status of every card in all four rows, then the current-time marker.
     * It runs on every invalidate.
     */
    public void update() {
        StyledLinearLayout scheduleItemIntervalView00 = (StyledLinearLayout) scheduleHourlyView.findViewById(R.id.cc_my_schedule_interval_00);
        StyledLinearLayout scheduleItemIntervalView15 = (StyledLinearLayout) scheduleHourlyView.findViewById(R.id.cc_my_schedule_interval_15);
        StyledLinearLayout scheduleItemIntervalView30 = (StyledLinearLayout) scheduleHourlyView.findViewById(R.id.cc_my_schedule_interval_30);
        StyledLinearLayout scheduleItemIntervalView45 = (StyledLinearLayout) scheduleHourlyView.findViewById(R.id.cc_my_schedule_interval_45);

        StyledRelativeLayout parent = (StyledRelativeLayout) scheduleItemIntervalView00.findViewById(R.id.cc_my_schedule_item_card_list);
        updateChildView(parent);

        parent = (StyledRelativeLayout) scheduleItemIntervalView15.findViewById(R.id.cc_my_schedule_item_card_list);
        updateChildView(parent);

        parent = (StyledRelativeLayout) scheduleItemIntervalView30.findViewById(R.id.cc_my_schedule_item_card_list);
        updateChildView(parent);

        parent = (StyledRelativeLayout) scheduleItemIntervalView45.findViewById(R.id.cc_my_schedule_item_card_list);
        updateChildView(parent);

        updateTimeIndicator();
    }

    /**
     * Only RelativeLayout children carrying a ScheduleItem tag are refreshed, so the toggle
     * ImageButton is skipped. Unlike the binding path, the user's invitee record is fetched
     * whether or not the item has an organizer.
     */
    private void updateChildView(StyledRelativeLayout parent) {
        if (parent != null) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                View view = parent.getChildAt(i);
                if (view instanceof RelativeLayout) {
                    final ScheduleItem item = (ScheduleItem) view.getTag(R.id.cc_my_schedule_card_schedule_item);
                    if (item != null) {
                        final View child = view;
                        item.hasOrganizer(new ScheduleItem.HasInviteesCallback() {
                            @Override
                            public void onCallback(final boolean hasOrganizer, boolean persisted) {
                                ScheduleItem.GetSelfScheduleItemInviteeCallback responseCallback = new ScheduleItem.GetSelfScheduleItemInviteeCallback() {
                                    @Override
                                    public void onCallback(ScheduleItemInvitee selfInvitee) {
                                        setupResponseState(selfInvitee, (RelativeLayout)child, hasOrganizer);
                                    }
                                };

                                item.getSelfScheduleItemInvitee(responseCallback);
                            }
                        }, true);
                    }
                }
            }
        }
    }
}
