package com.pelnenix.bearing.client.util.db;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;

import com.pelnenix.util.CCLogger;

import java.lang.ref.WeakReference;

/**
 * Class that can be used to register a {@link ContentObserver} for a particular {@link Uri} pattern.
 * It holds a weak reference to a {@link ContentObserverWrapper} that supplies the required pieces of information:
 * 
 * <p>
 * <ol>
 *  <li>	the  {@link Context} whose content resolver is used 
 *  		for registering and unregistering.
 *  </li>
 *  
 *  <li>	the {@link android.database.ContentObserver ContentObserver} 
 *  		that is to be registered.
 *  </li>
 * </ol>
 * <p>
 * 
 * The {@link Uri} pattern to observe is passed to {@link CCContentObserver#registerSelf register}.
 * <p>
 * 
 * Callers may specifically ask this instance to 
 * {@link CCContentObserver#registerSelf register} or
 * {@link CCContentObserver#unregisterSelf unregister} itself.
 * <p>
 * 
 * Note: client code is expected to handle unregistration, if necessary. 
 * This class makes no attempts at attempting a "sensible" default if there is trouble
 * finding appropriate resources to feed the call to {@link CCContentObserver#unregisterSelf unregister};
 * it only emits a warning.
 * 
 */
public class CCContentObserver {
	
private static final String TAG = CCContentObserver.class.getSimpleName();
	
	/**
	 * Interface to be used by classes that will be interfacing with {@link CCContentObserver CcContentObservers}.
	 *
	 */
	public static interface ContentObserverWrapper {
		
		public Context getContext();
		public ContentObserver getContentObserver();
	}
	
	/**
	 * Caller of this class <em>will likely</em> need a strong reference
	 * to a wrapping class
	 */
	public WeakReference<ContentObserverWrapper> wrapper;
	
	/**
	 * Designated Constructor
	 * @param wrapper a wrapping class, such as a Fragment, that is a 
	 * 					shorthand for getting a finite set of variables 
	 * 					such as the Context and ContentObserver
	 * 					that must be passed while registering or unregistering.
	 */
	public CCContentObserver(ContentObserverWrapper wrapper) {
		// Only a weak reference is held, so this object never keeps the wrapper alive; the caller
		// must hold the wrapper strongly or registration silently stops working.
		this.wrapper = new WeakReference<ContentObserverWrapper>(wrapper);
	}
	
	/**
	 * Attempts to register a {@link ContentObserver} (retrieved from the specified wrapper)
	 * with the content resolver of the wrapper's {@link Context} 
	 * for a specified {@link Uri} pattern.
	 * 
	 * Will simply emit a warning if information is missing.
	 * 
	 * @param contentUri		the {@link Uri} pattern to be passed to {@link android.content.ContentResolver#registerContentObserver}
	 * @param notifyDescendents boolean passed to same.
	 */
	public void registerSelf(Uri contentUri, boolean notifyDescendents) {
		if (contentUri == null) {
			CCLogger.warn(TAG, "registerSelf", "Unable to register content observer for null uri.");
			return;
		}
		
		// The wrapper may already have been collected; in that case nothing is registered and only
		// a warning is logged.
		ContentObserverWrapper wrappedContentObserver = wrapper.get();
		
		if (wrappedContentObserver == null) {
			CCLogger.warn(TAG, "registerSelf", "Unable to register content observer: reference to wrapped content observer lost.");
			return;
		}
		
		// Each missing piece ends the call with a warning and no exception, so callers cannot tell
		// from the return whether registration happened.
		Context context = wrappedContentObserver.getContext();
		
		if (context == null) {
			CCLogger.warn(TAG, "registerSelf", "Unable to register content observer for null context.");
			return;
		}
		
		ContentObserver contentObserver = wrappedContentObserver.getContentObserver();
		
		if (contentObserver == null) {
			CCLogger.warn(TAG, "registerSelf", "Unable to register null content observer.");
		} else {
			context.getContentResolver().registerContentObserver(contentUri, notifyDescendents, contentObserver);
		}
	}
	
	/**
	 * Attempts to unregister a {@link ContentObserver} (retrieved from the specified wrapper)
	 * from the content resolver of the wrapper's {@link Context}.
	 * 
	 * Will simply emit a warning if information is missing.
	 */
	public void unregisterSelf() {
		
		// If the wrapper was collected before this call, the observer stays registered with the
		// resolver, because there is no longer a way to reach it.
		ContentObserverWrapper wrappedContentObserver = wrapper.get();
		
		if (wrappedContentObserver == null) {
			CCLogger.warn(TAG, "unregisterSelf", "Unable to unregister content observer: reference to wrapped content observer lost.");
			return;
		}
		
		Context context = wrappedContentObserver.getContext();
		
		if (context == null) {
			CCLogger.warn(TAG, "unregisterSelf", "Unable to unregister content observer for null context.");
			return;
		}
		
		ContentObserver contentObserver = wrappedContentObserver.getContentObserver();
		
		if (contentObserver == null) {
			CCLogger.warn(TAG, "unregisterSelf", "Unable to unregister null content observer.");
		} else {
			// The observer must be the same instance that was registered; a wrapper returning a
			// new observer each time leaves the old one registered.
			context.getContentResolver().unregisterContentObserver(contentObserver);
		}
	}
}
