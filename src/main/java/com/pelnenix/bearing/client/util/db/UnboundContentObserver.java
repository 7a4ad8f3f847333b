package com.pelnenix.bearing.client.util.db;

import android.app.Activity;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.util.CCLogger;

/**
 * This class is used to watch for changes to a specific URI associated with your {@link Activity}.
 * When a change happens, the {@link Runnable} given to this observer is run.
 */
@Deprecated
public class UnboundContentObserver extends ContentObserver {

    private static final String TAG = UnboundContentObserver.class.getSimpleName();

	private final Runnable task;
	/**
	 * This field is never set in this class, so it stays false and self-change notifications are
	 * ignored.
	 */
	private boolean acceptSelfChange;

	public UnboundContentObserver(final Runnable task) {
		// Handler() binds to the looper of the constructing thread, so this must be built on a
		// thread that has a looper, and onChange runs there.
		super(new Handler());
		this.task = task;

	}

    /**
     * Use this method to register for changes to a specific URI. Make sure you pass in your
     * unregistered {@link UnboundContentObserver} so it can be reused later.
     */
    public static void register(Activity activity, Uri uri, boolean notifyDescendants, UnboundContentObserver observer) {
        try {
            activity.getContentResolver().registerContentObserver(uri, notifyDescendants, observer);
        } catch (IllegalArgumentException e) {
            // An invalid URI is logged and the observer is left unregistered.
            CCLogger.error(TAG, "register", "invalid URI, event = " + ActiveEventHelper.getActiveEvent(activity) + ", uri = " + uri);
        }
    }

    public static void unregister(Activity activity, UnboundContentObserver observer) {
        activity.getContentResolver().unregisterContentObserver(observer);
    }

	@Override
	public void onChange(boolean selfChange) {
		// Older callbacks are routed into the two-argument form so both paths apply the same
		// self-change filter.
		onChange(selfChange, null);
	}

	@Override
	public void onChange(boolean selfChange, Uri uri) {
		if (!selfChange || acceptSelfChange) {
			if (task != null) {
				task.run();
			}
		}
	}
}
