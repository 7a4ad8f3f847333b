/*
 * Holds a sync state code and the list of tables a sync touched, and tells registered observers
 * about changes; the setters only mark the object changed, so a caller must call notifyObservers
 * afterwards for any observer to run.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class SyncObservable extends Observable {
    private static final String TAG = SyncObservable.class.getSimpleName();
    protected int _state = 0;
    protected ArrayList<String> _syncedTables = new ArrayList<String>();


    public void setSyncedTables(ArrayList<String> tables) {
        if (_syncedTables != tables) {
            _syncedTables = tables;
        }
        // Without setChanged, java.util.Observable's notifyObservers returns without calling any
        // observer.
        setChanged();
    }

    public ArrayList<String> getTables() {
        return _syncedTables;
    }

    public void setSyncState(int state) {
        _state = state;

        if (_state != 0) {
            // Any nonzero state drops the table list, so getTables returns null until
            // setSyncedTables is called again.
            _syncedTables = null;
        }

        setChanged();
    }

    /**
     * Get the current sync state.
     * @return the sync state
     */
    public int getSyncState() {
        return _state;
    }

    @Override
    public void addObserver(Observer observer) {
        super.addObserver(observer);
    }

    @Override
    public synchronized void deleteObserver(Observer observer) {
        super.deleteObserver(observer);
    }

    @Override
    public void notifyObservers() {
        super.notifyObservers();

        // state 5 is reset once observers have been told
        if (5 == _state) {
            _state = 0;
        }
    }


}
