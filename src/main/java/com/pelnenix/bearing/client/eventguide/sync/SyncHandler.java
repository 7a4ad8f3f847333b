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
			// A table list reports state 1, whose observers pass the tables on; the state is set
			// first, as a state other than 0 clears the tables.
			_observable.setSyncState(1);
			_observable.setSyncedTables((ArrayList<String>) (msg.obj));
			_observable.notifyObservers();
		}
	}

}
