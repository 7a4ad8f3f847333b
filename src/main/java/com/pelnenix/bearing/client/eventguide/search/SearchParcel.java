/*
 * Holds search UI state across instance saves: the text being typed, a submitted text and whether
 * the search view is expanded. The getters turn null into "", so writeToParcel writes "" rather
 * than null. The Parcel constructor must read fields in the order writeToParcel writes them:
 * ongoing text, the flag as 1 or 0, then submitted text.
 */
package com.pelnenix.bearing.client.eventguide.search;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchParcel implements Parcelable {

	CharSequence ongoingSearch;
	CharSequence submittedSearch;
	boolean      searchExpanded;

	public SearchParcel() {

	}

	public SearchParcel(Parcel in) {
		this.ongoingSearch  = in.readString();
		// The flag travels as an int, 1 for expanded and 0 otherwise.
		this.searchExpanded = in.readInt()==1;
		this.submittedSearch = in.readString();
	}

	public CharSequence getOngoingSearch() {
		return (ongoingSearch == null) ? "" : ongoingSearch;
	}

	public void setOngoingSearch(CharSequence ongoingSearch) {
		this.ongoingSearch = ongoingSearch;
	}

	public CharSequence getSubmittedSearch() {
		return (submittedSearch == null) ? "" : submittedSearch;
	}

	public void setSubmittedSearch(CharSequence submittedSearch) {
		this.submittedSearch = submittedSearch;
	}

	public boolean isSearchExpanded() {
		return searchExpanded;
	}

	public void setSearchExpanded(boolean searchOpened) {
		this.searchExpanded = searchOpened;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(getOngoingSearch().toString());
		parcel.writeInt(searchExpanded ? 1 : 0);
		parcel.writeString(getSubmittedSearch().toString());
	}

	final public static Parcelable.Creator<SearchParcel> CREATOR = new Parcelable.Creator<SearchParcel>() {

		@Override
		public SearchParcel createFromParcel(Parcel parcel) {
			return new SearchParcel(parcel);
		}

		@Override
		public SearchParcel[] newArray(int size) {
			return new SearchParcel[size];
		}

	};
}
