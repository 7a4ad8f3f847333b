/*
 * Lets several listeners watch content URIs while sharing one ContentObserver, which a
 * CCContentObserver registers through the wrapper interface. The map of URI to listener list sets
 * both who is notified and when registration happens. The first listener for a URI registers that
 * URI, and removing the last listener of the last URI unregisters the shared observer. A change
 * for a URI is sent to every listener stored under that exact URI key.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.pelnenix.bearing.client.util.db.CCContentObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps CCContentObserver and ContentObserver to listen for URI notifications with a list of ChangeObservers.
 */
public class UriChangeObserver implements CCContentObserver.ContentObserverWrapper
{
    public static interface ChangeObserver
    {
        /**
         * Receives the URI that changed, exactly as reported by the content observer.
         */
        public void onChange(final Uri changedUri);
    }

    private CCContentObserver uriObserver;
    private ContentObserver contentObserver;
    private Map<Uri, List<ChangeObserver>> changeObservers; // Maps from each URI to its list of change observers
    private Context context;

    public UriChangeObserver(final Context context)
    {
        this.context = context;
        // new Handler() binds to the constructing thread's Looper, so this must be built on a
        // thread with a Looper, and onChange callbacks arrive on that thread.
        this.contentObserver = new ContentObserver(new Handler())
        {
            @Override
            public void onChange(final boolean selfChange, final Uri uri)
            {
                // Matching uses the exact Uri as a map key, so changes reported for any other URI
                // are ignored here.
                if (changeObservers.containsKey(uri))
                {
                    // Iterate over a copy, since observers may be added/removed while being notified.
                    List<ChangeObserver> observersCopy = new ArrayList<ChangeObserver>( changeObservers.get(uri) );
                    for (int index = 0; index < observersCopy.size(); index++)
                    {
                        ChangeObserver observer = observersCopy.get(index);
                        observer.onChange(uri);
                    }
                }
            }
        };
        this.uriObserver = new CCContentObserver(this);
        this.changeObservers = new HashMap<Uri, List<ChangeObserver>>();
    }

    @Override
    public ContentObserver getContentObserver()
    {
        return contentObserver;
    }

    @Override
    public Context getContext()
    {
        return context;
    }

    /**
     * Only the first listener for a URI triggers registerSelf, and later ones just join the
     * existing list. The same listener added twice is stored twice and notified twice.
     */
    public void addUriObserver(final Uri contentUri, final ChangeObserver changeObserver)
    {
        List<ChangeObserver> uriObservers;
        if (!changeObservers.containsKey(contentUri))
        {
            uriObservers = new ArrayList<ChangeObserver>();
            changeObservers.put(contentUri, uriObservers);
            uriObserver.registerSelf(contentUri, false);
        }
        else
        {
            uriObservers = changeObservers.get(contentUri);
        }

        uriObservers.add(changeObserver);
    }

    /**
     * The URI must currently have listeners, because the list fetched here is used without a null
     * check.
     */
    public void removeUriObserver(final Uri contentUri, final ChangeObserver changeObserver)
    {
        List<ChangeObserver> uriObservers = changeObservers.get(contentUri);
        uriObservers.remove(changeObserver);

        // Dropping the empty list means a later addUriObserver for this URI calls registerSelf
        // again.
        if (uriObservers.isEmpty())
        {
            changeObservers.remove(contentUri);
        }

        // The shared registration is only dropped once no URI has any listeners left.
        if (changeObservers.isEmpty())
        {
            uriObserver.unregisterSelf();
        }
    }
}
