// Stand-in for Firebase App Indexing: the on-device index is a map from URL to Indexable in memory;
// needs no FirebaseApp or Play services, so it can be called from any thread at any time.
package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class FirebaseAppIndex {

    private static FirebaseAppIndex instance;

    public static synchronized FirebaseAppIndex getInstance() {
        if (instance == null) {
            instance = new LocalAppIndex();
        }
        return instance;
    }

    /** Adds or replaces the items by URL; all or none. Fails (without throwing) if one is null or has no URL. */
    public abstract Task<Void> update(Indexable... indexables);

    /** Drops the items with these URLs; unknown URLs are ignored. Fails (without throwing) on a null URL. */
    public abstract Task<Void> remove(String... urls);

    private static final class LocalAppIndex extends FirebaseAppIndex {
        private final Map<String, IndexableThing> index = new LinkedHashMap<String, IndexableThing>();

        @Override
        public synchronized Task<Void> update(Indexable... indexables) {
            if (indexables == null) {
                return Tasks.forException(new IllegalArgumentException("Indexables must not be null"));
            }
            for (Indexable indexable : indexables) {
                if (!(indexable instanceof IndexableThing) || isEmpty(((IndexableThing) indexable).url)) {
                    return Tasks.forException(new IllegalArgumentException("Indexable needs a URL: " + indexable));
                }
            }
            for (Indexable indexable : indexables) {
                IndexableThing thing = (IndexableThing) indexable;
                index.put(thing.url, thing);
            }
            return Tasks.forResult(null);
        }

        @Override
        public synchronized Task<Void> remove(String... urls) {
            if (urls == null) {
                return Tasks.forException(new IllegalArgumentException("URLs must not be null"));
            }
            for (String url : urls) {
                if (url == null) {
                    return Tasks.forException(new IllegalArgumentException("URL must not be null"));
                }
            }
            for (String url : urls) {
                index.remove(url);
            }
            return Tasks.forResult(null);
        }

        private static boolean isEmpty(String s) {
            return s == null || s.length() == 0;
        }
    }
}
