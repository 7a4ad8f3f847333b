/*
 * Lists attendee rows from a database cursor in a RecyclerView. Each bind moves the shared cursor
 * to the row's position, copies that row into ContentValues and builds an Attendee from it. The
 * ViewHolder wraps the Attendee in a fresh item view model and passes the picker view model in as
 * the click handler. swapCursor replaces the cursor and redraws everything, and a null cursor
 * shows zero rows.
 */
package com.pelnenix.bearing.client.eventguide.attendeepicker.adapter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel;
import com.pelnenix.bearing.client.eventguide.attendees.viewmodel.AttendeeListItemViewModel;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.databinding.AttendeesListItemBinding;

public class AttendeesSearchRecyclerAdapter extends RecyclerView.Adapter<AttendeesSearchRecyclerAdapter.ViewHolder> {
	
	AttendeePickerViewModel viewModel;
	String searchTerm;
	Cursor cursor;
	
	public AttendeesSearchRecyclerAdapter( Cursor cursor, AttendeePickerViewModel viewModel ) {
		this.cursor = cursor;
		this.viewModel = viewModel;
	}
	
	@Override
	public AttendeesSearchRecyclerAdapter.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
		AttendeesListItemBinding binding = AttendeesListItemBinding.inflate( LayoutInflater.from( parent.getContext() ), parent, false );
		return new ViewHolder( binding );
	}
	
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// Cursor position equals adapter position. The cursor is non-null here because
		// getItemCount reports 0 rows for a null cursor, so no bind happens.
		cursor.moveToPosition( position );

		ContentValues contentValues = new ContentValues();
		DatabaseUtils.cursorRowToContentValues( cursor, contentValues );

		Attendee attendee = new Attendee( contentValues );

		holder.bindViewHolder(attendee, viewModel);
	}
	
	public void setSearchTerm( String searchTerm ) {
		this.searchTerm = searchTerm;
	}

	@Override
	public int getItemCount() {
		// Null until the first load arrives, for example right after the fragment creates the
		// adapter with a null cursor.
		return cursor != null ? cursor.getCount() : 0;
	}

	public void swapCursor( Cursor cursor ) {
		this.cursor = cursor;
		// There is no row-level diff, so every visible row is rebound from the new cursor.
		notifyDataSetChanged();
	}

	public class ViewHolder extends RecyclerView.ViewHolder {
	
		AttendeesListItemBinding binding;
		
		public ViewHolder(AttendeesListItemBinding binding) {
			super(binding.getRoot());
			this.binding = binding;
		}
		
		public void bindViewHolder(Attendee attendee, AttendeePickerViewModel clickHandler) {
			AttendeeListItemViewModel viewModel = AttendeeListItemViewModel.newInstance( attendee );
			binding.setViewModel(viewModel);
			binding.setClickHandler(clickHandler);
			// Applies the bindings now rather than on the next frame, so a recycled row never
			// briefly shows the previous attendee.
			binding.executePendingBindings();
		}
	}
}
