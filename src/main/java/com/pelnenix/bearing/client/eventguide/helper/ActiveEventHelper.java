/*
 * Carries a current event between Android screens. The event is stored as a parcelable under the
 * key "com.pelnenix.activeEvent" in saved-state bundles, intent extras or argument bundles, and is
 * held by any activity or context that implements IActiveEventContext. initActiveEvent restores it
 * when a screen is created and saveActiveEvent writes it back out, so both must keep using the
 * same key. The getActiveEvent overloads ask the hosting context first and fall back to
 * Event.getSelectedEvent() when no event is held there.
 */
package com.pelnenix.bearing.client.eventguide.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelnenix.bearing.client.model.Event;

@Deprecated
public abstract class ActiveEventHelper {

    @Deprecated
    public interface IActiveEventContext {
        public void setActiveEvent(Event event);
        public Event getActiveEvent();
    }

    /**
     * A non-null saved bundle takes priority over the intent even when the bundle lacks the key,
     * in which case the event is null. The context's event is always overwritten, with null when
     * nothing is found. The return value tells whether an event was found.
     */
    public static boolean initActiveEvent(Bundle bundle, Intent intent, IActiveEventContext context) {
        Event event = null;
        if (bundle != null) {
            event = bundle.getParcelable("com.pelnenix.activeEvent"); 
        }
        else if (intent.hasExtra("com.pelnenix.activeEvent")) {
            event = intent.getParcelableExtra("com.pelnenix.activeEvent");
        }

        context.setActiveEvent(event);
        return (event != null);
    }

    public static void saveActiveEvent(Bundle bundle, IActiveEventContext context) {
        bundle.putParcelable("com.pelnenix.activeEvent", context.getActiveEvent());
    }

    /**
     * @return active event for the Fragment or the selected event
     */
    public static Event getActiveEvent(Fragment fragment) {
        Event theEvent = null;
        // getActivity() is null before the fragment is attached, and instanceof on null is false,
        // so that case falls through to the selected event.
        if (fragment.getActivity() instanceof IActiveEventContext) {
            theEvent = ((IActiveEventContext) fragment.getActivity()).getActiveEvent();
        }
        if (theEvent == null) {
            theEvent = Event.getSelectedEvent();
        }

        return theEvent;
    }

    /**
     * @return active event for the Context or the event selected in the app
     */
    public static Event getActiveEvent(Context context) {
        Event theEvent = null;
        if (context instanceof IActiveEventContext) {
            theEvent = ((IActiveEventContext) context).getActiveEvent();
        }
        if (theEvent == null) {
            theEvent = Event.getSelectedEvent();
        }

        return theEvent;
    }

    /**
     * Creates a bundle when given null. If the context holds no active event slot, the returned
     * bundle carries no event key at all.
     */
    public static Bundle bundleActiveEvent(Context context, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }

        if (context instanceof IActiveEventContext) {
            bundle.putParcelable("com.pelnenix.activeEvent", ((IActiveEventContext)context).getActiveEvent());
        }

        return bundle;
    }
}
