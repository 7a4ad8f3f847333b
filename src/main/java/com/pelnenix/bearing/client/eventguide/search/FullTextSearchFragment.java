/*
 * Shows full-text search results in a sectioned list and drives the search from a toolbar
 * SearchView. The query lives in a FullTextSearchLoaderHandler, which is built by setSearchQuery
 * before onCreate, restored from saved state, or built from the "query" and "search" arguments;
 * onCreate then gives it the context and this fragment as callback and restarts the loader when
 * the query is non-empty. Results come back through onLoaderResult and are swapped into the
 * adapter, and a click opens the detail URL built from the clicked row. A SearchParcel keeps the
 * typed text and the expanded state of the search view, and is saved with the handler across
 * recreation.
 */
package com.pelnenix.bearing.client.eventguide.search;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.controller.SectionCursorAdapter;
import com.pelnenix.bearing.client.eventguide.list.loader.FTSCallback;
import com.pelnenix.bearing.client.global.controller.ABaseListViewFragment;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.NXModel;
import com.pelnenix.bearing.client.model.NXProperty;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.util.List;

/**
 * A fragment for listing full text search results
 */
public class FullTextSearchFragment extends ABaseListViewFragment implements FTSCallback, BaseToolbarActivity.ExpandSearchDelegate {
	public static final String TAG = FullTextSearchFragment.class.getSimpleName();
	/**
	 * Created in onCreate; onLoaderResult and onLoaderReset use it, so they must not run before
	 * onCreate.
	 */
	SectionCursorAdapter adapter;
	private FullTextSearchLoaderHandler util;
	private SearchParcel searchParcel;
	/**
	 * Start time in milliseconds of the search in flight; zero means no timing is pending, so each
	 * search's duration is logged only once.
	 */
	private long ftsStartTime;


	/**
	 * Only takes effect over the arguments if called before onCreate, since onCreate builds its
	 * own handler only while util is null; a null query throws NullPointerException here.
	 */
	public void setSearchQuery(CharSequence query) {
		util = new FullTextSearchLoaderHandler(this);
		util.setQuery(query.toString());
	}

	@Override
	protected int specifyContentViewId() {
		return R.layout.view_list;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Rows are read by position from the cursor built by FullTextSearchLoaderHandler: index 1
		// is entity_table_name, 2 is entity_record_oid and 3 is title.
		adapter = new SectionCursorAdapter(getActivity(), null, R.layout.list_header_global_search, 1) {

			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				return getLayoutInflater(savedInstanceState).inflate(R.layout.list_item_simple, parent, false);
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				TextView title = (TextView) view.findViewById(R.id.list_item_title);
				final TextView subtitle = (TextView) view.findViewById(R.id.list_item_subtitle);
				final String oid = cursor.getString(2);
				title.setText(cursor.getString(3));
				// Rows are recycled, so the subtitle is hidden and its tag cleared on every bind;
				// otherwise a reused row could show roles or accept a late result meant for an
				// earlier record.
				subtitle.setVisibility(View.GONE);
				subtitle.setTag(null);
				if ("people".equals(cursor.getString(1))) {
					// A lookup is started on each bind of a people row, and its result is written
					// only if this subtitle view has not been bound again since.
					AsyncTask<Void, Void, List<NXModel>> task = new AsyncTask<Void, Void, List<NXModel>>() {
						@Override
						protected List<NXModel> doInBackground(Void... params) {
							return NXModel.findModels(getActivity(), oid);
						}

						@Override
						protected void onPostExecute(List<NXModel> result) {
							// A newer bind has replaced the tag, so this result belongs to another
							// row and is dropped.
							if (subtitle.getTag() != this) {
								return;
							}
							StringBuilder sb = new StringBuilder();
							boolean first = true;
							// Joins each non-empty "role" of every user_properties property of
							// each people model with ", "; roles "Speaker" and "Host" give
							// "Speaker, Host", and with no roles the subtitle stays hidden.
							for (NXModel m : result) {
								if (m.tableName().equals("people")) {
									for (NXProperty p : m.getNXProperties()) {
										if (p.tableName().equals("user_properties")) {
											String role = (String) p.getFieldForKey("role");
											if (!StringUtility.isNullOrEmpty(role)) {
												if (!first) {
													sb.append(", ");
												} else {
													first = false;
												}
												sb.append(role);
											}
										}
									}
								}
							}
							if (sb.length() > 0) {
								subtitle.setText(sb.toString());
								subtitle.setVisibility(View.VISIBLE);
							}
						}
					};
					subtitle.setTag(task);
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}

			@Override
			public String formatGroup(String group) {
				return EntityMetadata.pluralDisplayNameForTableName(group);
			}
		};
		setListAdapter(adapter);
		// The restored handler carries only its query; context and callback are set again below.
		if (savedInstanceState != null) {
			util = savedInstanceState.getParcelable("full_text_search_utility");
			searchParcel = savedInstanceState.getParcelable("search_parcel");
		} else {
			// only get the query from the arguments if we don't have one passed in via setSearchQuery
			if (util == null) {
				util = new FullTextSearchLoaderHandler(this);
				if(getArguments() != null) {
					String query = getArguments().getString("query");
					if(!TextUtils.isEmpty(query)) {
						util.setQuery(query);
					}
					
					// Read after "query", so when both arguments are present "search" wins.
					String searchParam = getArguments().getString("search");
					if(!TextUtils.isEmpty(searchParam)) {
						util.setQuery(searchParam);
					}
				}
			}
			// Seeds the parcel so the menu opens with the search view expanded and filled; a null
			// query is read back as "" by getOngoingSearch.
			getSearchParcel().setOngoingSearch(util.getQuery());
			getSearchParcel().setSearchExpanded(true);
			getSearchParcel().setOngoingSearch(util.getQuery());
		}
		// Needed on every path because neither the parcel nor setSearchQuery supplies this
		// fragment's context.
		util.setContext(getActivity());
		util.setCallback(this);

		// An empty query starts no load, so the list stays empty until a search is submitted.
		if (!TextUtils.isEmpty(util.getQuery())) {
			this.ftsStartTime = System.currentTimeMillis();
			getLoaderManager().restartLoader(R.id.cc_full_text_search_loader, null, util);
		}

		setHasOptionsMenu(true);
	}

	private SearchParcel getSearchParcel() {
		if (searchParcel == null) {
			searchParcel = new SearchParcel();
		}

		return searchParcel;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(specifyContentViewId(), container, false);
	}

	@Override
	protected void setupDataSource(Bundle intentExtras) {
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The toolbar activity then reports expand and collapse through onExpandSearchView and
		// onCollapseSearchView; other activities get a listener in onCreateOptionsMenu instead.
		if (getActivity() instanceof BaseToolbarActivity) {
			((BaseToolbarActivity)getActivity()).addExpandSearchDelegate(this);
		}
	}

	/**
	 * Restarting rather than initialising the loader forces a fresh query even when a load already
	 * exists for this id.
	 */
	private void onSearch(String search) {
		this.ftsStartTime =  System.currentTimeMillis();
		util.setQuery(search);
		getLoaderManager().restartLoader(R.id.cc_full_text_search_loader, null, util);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.full_text_search_fragment, menu);

		final MenuItem item = menu.findItem(R.id.action_search);
		final SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);

		// Read before the listeners below are set, so later typing does not change what is put
		// back into the view.
		final String q = getSearchParcel().getOngoingSearch().toString();
		final boolean isExpanded = getSearchParcel().isSearchExpanded();

		// Runs later on the view's message queue, after the item has been expanded below.
		searchView.post(new Runnable() {
			@Override
			public void run() {
				searchView.setQuery(q, false);
				// A prefilled field loses focus, so the restored text is shown without putting the
				// field into editing.
				if (!TextUtils.isEmpty(q)) {
					searchView.clearFocus();
				}
				
				// If the saved state says collapsed but the activity still reports an expanded
				// search view, the item is collapsed to match.
				if (isExpanded == false) {
					Activity activity = getActivity();
					if (activity != null && activity instanceof AViewController) {
						if (((AViewController) activity).isSearchViewExpanded()) {
							MenuItemCompat.collapseActionView(item);
						}
					}
				}
			}
		});

		if (getSearchParcel().isSearchExpanded()) {
			item.expandActionView();
			searchView.setIconified(false);
		}
		
        searchView.setQueryHint(getString(com.pelnenix.bearing.R.string.universal_search));
		
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				onSearch(query);
				searchView.clearFocus();
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Typing only records the text for saving; a search runs only on submit.
				getSearchParcel().setOngoingSearch(newText);
				return true;
			}
		});
		
		if (!(getActivity() instanceof BaseToolbarActivity)) {
			MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
	
				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					onCollapseSearchView();
					return true;
				}
	
				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					onExpandSearchView(item);
					return true;
				}
			});
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("full_text_search_utility", util);

		searchParcel = getSearchParcel();
		// Assumes the host activity is an AViewController; any other activity makes this cast
		// throw.
		searchParcel.setSearchExpanded( ((AViewController) getActivity()).isSearchViewExpanded());
		outState.putParcelable("search_parcel", searchParcel);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (l != null) {
			Object theObject = l.getItemAtPosition(position);
			// Header rows are not cursors, so clicks on them do nothing.
			if (theObject instanceof Cursor) {
				Cursor cursor = (Cursor) theObject;
				String navigateUrl = FullTextSearchLoaderHandler.navigationUrlForCursor(cursor);
                IntentBuilder intentBuilder = new IntentBuilder();
                startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(getContext(), navigateUrl));
			}
		}
	}

	@Override
	public void onLoaderResult(Object result) {
		Cursor cursor = (Cursor) result;
		if (cursor != null && cursor.getCount() == 0) {
			adapter.swapCursor(null);
		}
		adapter.swapCursor(cursor);

		// Logs the time from the last search start to this result, then clears the start so later
		// reloads are not timed.
		if (ftsStartTime != 0) {
			long ftsDuration = System.currentTimeMillis() - this.ftsStartTime;
			CCLogger.verbose(TAG, "onLoaderResult", "full text search duration = " + ftsDuration);
			ftsStartTime = 0;
		}
	}

	@Override
	public void onLoaderReset() {
		adapter.swapCursor(null);
	}

	@Override
	public void onExpandSearchView(MenuItem item) {
		getSearchParcel().setSearchExpanded(true);
	}

	@Override
	public void onCollapseSearchView() {
		// Collapsing the search view leaves the screen via back navigation unless the activity is
		// already finishing.
		getSearchParcel().setSearchExpanded(false);
		
		if (getActivity() != null && getActivity().isFinishing() == false) {
			getActivity().onBackPressed();
		}
	}
}
