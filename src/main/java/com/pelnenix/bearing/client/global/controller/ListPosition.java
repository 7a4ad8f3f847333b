package com.pelnenix.bearing.client.global.controller;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

/**
 * Stores a list's first visible item and that item's pixel offset, so the scroll position survives
 * a parcel round trip.
 */
public class ListPosition implements Parcelable {
	
	/**
	 * Defines the log tag
	 */
	private static final String TAG = ListPosition.class.getSimpleName();
	
	/**
	 * The scroll position of the list
	 */
	private int scrollPosition;

	/**
	 * The top of the list
	 */
	private int top;
	
	/**
	 * A flag signifying whether a position has been stored in this object
	 */
	private boolean saved;
	
	/**
	 * Creates a new instance of this object. The saved flag is initialized to false.
	 */
	public ListPosition() {
		this.saved = false;
	}
	
	/**
	 * Creates a new instance of this object from a parcel. The saved flag is initialized
	 * to true.
	 * @param source The parcel holding the scroll position and top
	 */
	public ListPosition( Parcel source ) {
		this.scrollPosition = source.readInt();
		this.top = source.readInt();
		// Only scrollPosition and top are written to the parcel, so anything read back counts as
		// saved.
		saved = true;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel( Parcel parcel, int arg1 ) {
		parcel.writeInt( this.scrollPosition );
		parcel.writeInt( this.top );
	}
	
	@Override
	public String toString() {
		return "ListPosition [top=" + top + ", scrollPosition=" + scrollPosition
				+ ", saved=" + saved + "]";
	}
	
	/**
	 * Method to retrieve the scroll position and top of the list from a list fragment.
	 * @param fragment The fragment from which we want to retrieve the scroll position.
	 * @return true if the position is saved, otherwise false.
	 */
	public boolean saveListPosition( ListFragment fragment ) {

		boolean wasSaved = false;
		// getListView() throws before the view exists, which is why the view is checked first.
		if ( fragment != null && fragment.getView() != null ) {
			ListView listView = fragment.getListView();
			if ( listView != null ) {
				scrollPosition = listView.getFirstVisiblePosition();
				View v = listView.getChildAt( 0 );
				// An empty list has no child, so the offset falls back to 0.
				top = (v == null) ? 0 : v.getTop();
				
				saved = true;
				wasSaved = true;
			}
		}
		
		return wasSaved;
	}
	
	/**
	 * Restores the list position of this list fragment
	 * @param fragment The fragment whose list is scrolled back
	 */
	public void restoreListPosition( final ListFragment fragment ) {
		// Unlike saveListPosition, this does not accept a null fragment.
		if ( fragment.getView() != null ) {
			final ListView listView = fragment.getListView();
			if ( listView != null ) {
				// The restore is posted so that it runs after the list has laid out its rows.
				listView.post( new Runnable() {
					public void run() {
						listView.setSelectionFromTop( scrollPosition, top );
					}
				});
			}
		}
	}
	
	/**
	 * Getter for our scroll position
	 * @return Our scroll position
	 */
	public int getScrollPosition() {
		return scrollPosition;
	}
	
	/**
	 * Getter for our top
	 * @return Our top
	 */
	public int getTop() {
		return top;
	}
	
    public static final Parcelable.Creator<ListPosition> CREATOR = new Parcelable.Creator<ListPosition>() {
		@Override
		public ListPosition createFromParcel(Parcel source) {
			return new ListPosition(source);
		}
		@Override
		public ListPosition[] newArray( int size ) {
			return new ListPosition[ size ];
		}
    };
}
