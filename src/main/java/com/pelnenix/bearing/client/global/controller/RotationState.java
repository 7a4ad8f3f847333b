package com.pelnenix.bearing.client.global.controller;

import android.content.res.Configuration;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps track of the screen orientation across recreation and raises a flag once when it has
 * changed.
 */
public class RotationState implements Parcelable {
	
	/**
	 * Defines the log tag
	 */
	private static final String TAG = RotationState.class.getSimpleName();
	
	private static final String HASHCODE_FORMAT = "%s(%s):[hasConfigurationChanged=%s,"
			+ " orientation=%s]";
	
	private final AtomicBoolean hasConfigurationChanged = new AtomicBoolean();
	private int orientation;
	
    public static final Parcelable.Creator<RotationState> CREATOR = new Parcelable.Creator<RotationState>() {
		@Override
		public RotationState createFromParcel(Parcel source) {
			return new RotationState(source);
		}
		@Override
		public RotationState[] newArray( int size ) {
			return new RotationState[size];
		};
    };
    
    /**
     * Initializes the state from the given configuration
     * @param configuration A configuration object that allows us to 
     * access metadata about the current device and UI configuration.
     */
    public RotationState( Configuration configuration ) {
    	this.orientation = configuration.orientation;
    }
    
    /**
     * Constructor that initializes the underlying state from the parcelable.
     * @param source The source state.
     */
    public RotationState( Parcel source ) {
    	// Only the orientation is parcelled, so a restored instance always starts with the changed
    	// flag cleared.
    	this.orientation = source.readInt();
    }
    
    /**
     * Updates the underlying orientation from the given configuration.
     * @param configuration The configuration whose orientation is used.
     * @return True if configuration has changed; False otherwise
     */
    public boolean onCreateFromParcel( Configuration configuration ) {
    	// Once set, the flag stays set until hasRotated() reads it, even if a later call finds the
    	// orientation unchanged.
    	if ( configuration.orientation != orientation ) {    		
    		hasConfigurationChanged.set( true );
    		this.orientation = configuration.orientation;
    	}
    	
    	return hasConfigurationChanged.get();
    }
    
    /**
     * Reset the 'rotated' flag, and peek at if we have 
     * been rotated.
     * @return True if we have rotated and the flag has not yet 
     * been reset; False otherwise.
     */
    public boolean hasRotated() {
    	// Reading the flag clears it, so only the first caller after a rotation sees true.
    	return hasConfigurationChanged.getAndSet( false );
    }
    
    /**
     * Getter for our current orientation value.
     * @return The current orientation value.
     */
    public int getOrientation() {
    	return orientation;
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel( Parcel dest, int flags ) {
		dest.writeInt( orientation );
	}
	
	@Override
	public String toString() {
		String orientation = Integer.toString( getOrientation() );

		// Prints the class object's hash code and not the instance's, so every instance shows the
		// same number.
		return String.format( HASHCODE_FORMAT,
				RotationState.class.getSimpleName(), 
				RotationState.class.hashCode(), 
				hasConfigurationChanged, 
				orientation );
	}
}
