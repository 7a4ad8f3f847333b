/*
 * Shows a searchable list of attendees to add, plus the chosen ones as chips. Arguments or saved
 * state seed the view model, and onCreateView wires the adapter and attaches this fragment as the
 * view. Typing restarts a cursor loader whose SQL matches names and excludes already-listed
 * attendees and the current user. Each loaded cursor is swapped into the adapter. The view model
 * drives chip adding and removal, clearing the search and reloading through the AttendeePickerView
 * methods.
 */
package com.pelnenix.bearing.client.eventguide.attendeepicker.view;

import android.database.Cursor;
import android.databinding.DataBindingUtil;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.DividerItemDecoration;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.attendeepicker.adapter.AttendeesSearchRecyclerAdapter;
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.contentprovider.AttendeeContentProvider;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.databinding.AttendeeChipLayoutBinding;
import com.pelnenix.bearing.databinding.AttendeePickerLayoutBinding;
import com.pelnenix.view.EmptyListViewHolder;

import java.util.ArrayList;
import java.util.List;

public class AttendeePickerFragment extends RecyclerFragment
		implements LoaderManager.LoaderCallbacks<Cursor>, AttendeePickerView {
	
	AttendeePickerLayoutBinding binding;
	private AttendeesSearchRecyclerAdapter adapter;
	private AttendeePickerViewModel viewModel;
	private String searchTerm = "";

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		
		Bundle bundle = getArguments();
		// Stays an empty array when no arguments are given, so the view model always gets a
		// non-null array.
		Attendee[] immutableAttendees = new Attendee[0];
		
		if( bundle != null ) {
			Parcelable[] attendeesParcels = bundle.getParcelableArray( AttendeePickerViewModel.IMMUTABLE_ATTENDEES );
			if( attendeesParcels != null ) {
				// Passing the zero-length typed array makes toArray allocate a correctly sized
				// Attendee[].
				immutableAttendees = SyncObject.restoreObjectFromParcelableArray( attendeesParcels, Attendee.class ).toArray( immutableAttendees );
			}
		}

		viewModel = new AttendeePickerViewModel( immutableAttendees );
		// Saved state wins over the launch arguments on recreation, so selections made after
		// launch survive a rotation.
		viewModel.restoreData( savedInstanceState == null ? bundle : savedInstanceState );
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View view = super.onCreateView( inflater, container, savedInstanceState );
		binding = DataBindingUtil.bind( view );
		adapter = new AttendeesSearchRecyclerAdapter( null, viewModel );
		getRecyclerView().setAdapter( adapter );
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration( getActivity(), DividerItemDecoration.VERTICAL );
		getRecyclerView().addItemDecoration( dividerItemDecoration );
		// Attached before restoreViews so the view model has a view to restore chips into.
		viewModel.onAttachView( this );
		viewModel.restoreViews();

		return view;
	}
	
	@Override
	public void onViewCreated( View view, Bundle savedInstanceState ) {
		super.onViewCreated( view, savedInstanceState );
		getActivity().setTitle( getString( R.string.schedule_add_invitees_title ) );

		EmptyListViewHolder emptyListViewHolder = new EmptyListViewHolder(view);
		emptyListViewHolder.setDescriptionText(getResources().getString(R.string.schedule_add_invitees_empty_set));

		binding.searchField.addTextChangedListener( new TextWatcher() {
			@Override
			public void beforeTextChanged( CharSequence s, int start, int count, int after ) { }
			
			@Override
			public void onTextChanged( CharSequence s, int start, int before, int count ) {
				// One character counts as no search: "a" loads with "", while "an" searches for
				// "an". Every change restarts the loader.
				if( s != null && s.length() >= 2 ) {
					onPerformSearch( s.toString() );
				} else {
					onPerformSearch( "" );
				}
			}
			
			@Override
			public void afterTextChanged( Editable s ) { }
		});
	}
	
	@Override
	public void onActivityCreated( final Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );
		// initLoader reuses an existing loader after a configuration change instead of querying
		// again.
		startLoader( false, getSearchTerm() );
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		viewModel.onDetachView();
	}
	
	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		viewModel.saveData( outState );
	}

	@Override
	protected int getContentId() {
		return com.pelnenix.appRlu4oSX2JZ.R.layout.attendee_picker_layout;
	}
	
	@Override
	protected Uri getListUri() {
		return AttendeeContentProvider.getUri( "attendees" );
	}
	
	public String getSearchTerm() {
		// Turns a null term into "".
		return TextUtils.isEmpty( searchTerm ) ? "" : searchTerm;
	}

	@Override
	public Loader<Cursor> onCreateLoader( int id, Bundle args ) {
		// The visibility flag is accepted as '1', 't' or 'true'.
		String selectionVisibility = "(visible_on_attendee_list = '1' OR " +
				"visible_on_attendee_list = 't' OR " +
				"visible_on_attendee_list = 'true')";
		
		// Both placeholders receive the same bounded search value.
		String selectionForSearchTerm =	"(" +
				"a.first_name " + DatabaseQueryHelper.getBoundedLikeStatement() + " OR " +
				"a.last_name " + DatabaseQueryHelper.getBoundedLikeStatement() + ")";

		String selection = selectionVisibility + " AND " + selectionForSearchTerm;
		
		// Exclude attendees already in the picker and the current user
		List<String> idents = viewModel.getAttendeesIdent();
		// This adds to the list returned by the view model, so that list must be modifiable.
		idents.add( User.getInstance().getIdent() );
		StringBuilder exclusions = new StringBuilder();
		
		// Builds one placeholder per ident. For example, three idents give "?,?,?".
		for( int i = 0, n = idents.size(); i < n; i++ ) {
			if( i > 0 ) {
				exclusions.append( "," );
			}
			
			exclusions.append( "?" );
		}
		
		selection += "AND a.ident NOT IN (" + exclusions.toString() + ")";
		
		String searchTerm = null;

		if( args != null ) {
			searchTerm = args.getString( "searchTerm", "" );
		}

		if( !TextUtils.isEmpty( searchTerm ) ) {
			// An empty term is left as it is, and only a non-empty one is wrapped by the helper.
			searchTerm = DatabaseQueryHelper.getBoundedLikeValue( searchTerm );
		}

		// Argument order must follow the placeholders: the name term twice, then each ident. For
		// example, term "an" and idents [x, y] give [v, v, x, y], where v is the bounded value.
		List<String> selectionArgs = new ArrayList<>();
		selectionArgs.add( searchTerm );
		selectionArgs.add( searchTerm );
		for( String ident : idents ) {
			selectionArgs.add( String.valueOf( ident ) );
		}
		String[] selectionArg = selectionArgs.toArray( new String[0] );
		String[] columns = Attendee.COLUMNS;

		// Sorts case-insensitively by first name, then last name, then suffix. A missing name is
		// treated as "", so those rows sort first.
		return new CursorLoader( getContext(), getListUri(),
				AttendeeContentProvider.getProjection( columns ),
				selection, selectionArg,
				"COALESCE(a.first_name,'') COLLATE NOCASE ASC, " +
				"COALESCE(a.last_name,'') COLLATE NOCASE ASC, "  +
				"COALESCE(a.suffix,'') COLLATE NOCASE ASC" );
	}
	
	@Override
	public void onLoadFinished( Loader<Cursor> loader, Cursor data ) {
		// The adapter is null only before onCreateView has run.
		if( adapter != null ) {
			adapter.swapCursor( data );
		}
	}
	
	@Override
	public void onLoaderReset( Loader<Cursor> loader ) {
		if( adapter != null ) {
			// Drops the adapter's reference to the cursor the loader is releasing.
			adapter.swapCursor( null );
		}
	}
	
	public void onPerformSearch( String searchTerm ) {
		this.searchTerm = searchTerm;
		adapter.setSearchTerm( searchTerm );
		// Forces a restart, because initLoader would keep the existing loader and its old query
		// arguments.
		startLoader( true, searchTerm );
	}
	
	private void startLoader( boolean forceStart, String searchTerm ) {
		Bundle bundle = new Bundle();
		bundle.putString( "searchTerm", searchTerm );
		
		if( forceStart ) {
			getLoaderManager().restartLoader( com.pelnenix.appRlu4oSX2JZ.R.id.cc_add_attendees_loader, bundle, this );
		} else {
			getLoaderManager().initLoader( com.pelnenix.appRlu4oSX2JZ.R.id.cc_add_attendees_loader, bundle, this );
		}
	}
	
	@Override
	public void addAttendeeToView( Attendee attendee, boolean isRemovable ) {
		LayoutInflater layoutInflater = LayoutInflater.from( getContext() );
		AttendeeChipLayoutBinding attendeeChipLayoutBinding = AttendeeChipLayoutBinding.inflate( layoutInflater, binding.attendeesField, false );
		attendeeChipLayoutBinding.setAttendee( attendee );
		attendeeChipLayoutBinding.setIsRemovable( isRemovable );
		attendeeChipLayoutBinding.setViewModel( viewModel );
		// Inserts each chip just before the current last child, which keeps that child at the end.
		// For example, 3 children give index 2, and 0 or 1 children give 0.
		int addToIndex = binding.attendeesField.getChildCount() - 1;
		binding.attendeesField.addView( attendeeChipLayoutBinding.getRoot(), addToIndex > 0 ? addToIndex : 0 );
	}
	
	@Override
	public void removeAttendeeFromView( View view ) {
		binding.attendeesField.removeView( view );
	}
	
	@Override
	public void clearSearchView() {
		binding.searchField.setText( "" );
	}
	
	@Override
	public void reloadList() {
		// Runs the current text directly, so even a single character is searched as typed.
		onPerformSearch( binding.searchField.getText().toString() );
	}
	
	public ArrayList<Attendee> getSelectedAttendees() {
		// Returns null when no view model exists yet.
		return viewModel != null ? viewModel.getSelectedAttendees() : null;
	}
}
