/*
 * Base for side-menu sections whose rows carry counts. Subclasses register URI observers and
 * broadcast receivers through the add methods, which also record them. onStop unregisters
 * everything recorded. finishLoading triggers updateAllBadges after each load. Each
 * BadgeUpdateTask counts in the background, then writes "badge_text" into every matching row and
 * notifies the model's observers.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.BadgeCounter;
import com.pelnenix.bearing.client.view.util.ColorSetter;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A side navigation section that can be expanded and collapsed, whose rows carry badges. The
 * badges are counted again after each load and whenever the content or broadcasts that a
 * subclass observes change; {@link #onStop()} stops observing.
 */
abstract class BadgeableNavigationItemsModel extends NavigationItemsModel {

    private final UriChangeObserver changeObserver;
    private final LocalBroadcastManager broadcastManager;
    /**
     * Each pair keeps the exact uri and observer, so removal in onStop matches what was added.
     */
    private final List<Pair<Uri, UriChangeObserver.ChangeObserver>> uriObservers = new ArrayList<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    BadgeableNavigationItemsModel(Resources resources, Event event, UriChangeObserver changeObserver, LocalBroadcastManager broadcastManager) {
        super(resources, event);
        this.changeObserver = changeObserver;
        this.broadcastManager = broadcastManager;
    }

    void addUriObserver(Uri uri, UriChangeObserver.ChangeObserver observer) {
        changeObserver.addUriObserver(uri, observer);
        uriObservers.add(new Pair<>(uri, observer));
    }

    void addBroadcastReceiver(LocalBroadcastManager manager, String action, BroadcastReceiver receiver) {
        manager.registerReceiver(receiver, new IntentFilter(action));
        // The receiver is recorded so onStop can unregister it.
        receivers.add(receiver);
    }

    @Override
    protected void finishLoading(Builder builder) {
        super.finishLoading(builder);
        // Badges are counted only after super has finished loading, so they are written into the
        // new rows.
        updateAllBadges();
    }

    /**
     * Counts every badge of the section again.
     */
    protected void updateAllBadges() {
    }

    @Override
    public void onStop() {
        super.onStop();
        // Lists are cleared after unregistering, so a second onStop removes nothing twice and the
        // next registrations start from empty.
        for (Pair<Uri, UriChangeObserver.ChangeObserver> observer : uriObservers) {
            changeObserver.removeUriObserver(observer.first, observer.second);
        }
        uriObservers.clear();
        for (BroadcastReceiver receiver : receivers) {
            broadcastManager.unregisterReceiver(receiver);
        }
        receivers.clear();
    }

    @Override
    public int getHeaderViewLayoutRes() {
        return R.layout.list_header;
    }

    @Override
    public View bindHeaderView(LayoutInflater inflater, View convertView, ViewGroup parent, ColorSetter colorSetter, boolean shouldExpand) {
        // A recycled header view is reused and only its title is reset.
        if (convertView == null) {
            convertView = inflater.inflate(getHeaderViewLayoutRes(), parent, false);
        }
        ((TextView) convertView.findViewById(R.id.list_header_title)).setText(getSectionTitle());
        return convertView;
    }

    /**
     * Counts a badge in the background; the count then shows on the rows that open the given url
     * (none for 0).
     */
    abstract class BadgeUpdateTask extends AsyncTask<Void, Void, Integer> {
        /**
         * The url prefix of the rows this count belongs to.
         */
        private final String nxUrl;

        BadgeUpdateTask(String nxUrl) {
            this.nxUrl = nxUrl;
        }

        @Override
        protected void onPostExecute(Integer count) {
            for (int i = 0; i < getCount(); i++) {
                JSONObject item = getItem(i);
                if (item != null && item.optString("nxurl").startsWith(nxUrl)) {
                    try {
                        item.put("badge_text", BadgeCounter.getCountString(count));
                    } catch (JSONException e) {
                        CCLogger.error(getClass(), "onPostExecute", "encountered exception " + e.getMessage());
                    }
                }
            }
            // One notification after all rows are updated, rather than one per row.
            setChanged();
            notifyObservers();
        }
    }
}
