package com.pelnenix.bearing.client.eventguide.sync;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

/**
 * A class that interprets the downsync and bigsync messages and updates its observers with the event sync data.
 *
 * 
 */
public class SyncHandler extends Handler {

	protected SyncObservable _observable = new SyncObservable();
	
	public SyncObservable getObservable(){
		return _observable;
	}
	
	
	@Override
	public void handleMessage(Message msg) {
		
		// A message without an object carries a sync state; a message with a list
		// carries the names of the synced tables.
		if (msg == null) {
			return;
		}
		
		// A state message resets the synced tables to null so observers do not see an earlier
		// list.
		if(msg.obj == null) {
			
			int key = msg.what;
			_observable.setSyncedTables(null);
	    	_observable.setSyncState(key);
	    	_observable.notifyObservers();
		}
    	
		if(msg.obj instanceof ArrayList) {
			_observable.setSyncedTables((ArrayList<String>) (msg.obj));
			// A table list always reports state 0 together with the tables.
			_observable.setSyncState(0);
			_observable.notifyObservers();
		}
	}

}
