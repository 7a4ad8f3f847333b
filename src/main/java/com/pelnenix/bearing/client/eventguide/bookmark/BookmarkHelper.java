package com.pelnenix.bearing.client.eventguide.bookmark;

import android.content.ContentResolver;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds bookmark buttons in list rows to the bookmark table named by tableName. Each button must
 * get a BookmarkMetadata tag from initButton before loadBookmark, or loadBookmark leaves it
 * unbound.
 */
public class BookmarkHelper {
	private static final String TAG = BookmarkHelper.class.getSimpleName();

	private String tableName;
	private int buttonResource;
	public FragmentActivity context;
	public AccessHandler accessHandler;

	public BookmarkHelper(FragmentActivity context, String tableName, int resid) {
		this.context = context;
		setTableName(tableName);
		setButtonResource(resid);
	}
	
	public BookmarkHelper() {

	}
	
	
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public int getButtonResource() {
		return buttonResource;
	}


	public void setButtonResource(int buttonResource) {
		this.buttonResource = buttonResource;
	}


	private boolean isBookmark(JSONObject itemData) {
		boolean isBookmark = false;
		if (itemData != null) {
			try {
                // The key is present but holds JSONObject.NULL for an item that is not bookmarked;
                // any other value means it is bookmarked. A missing key throws and counts as not
                // bookmarked.
                if(itemData.get("favoriteOid") != JSONObject.NULL){
                    isBookmark = true;
                }
            } catch (JSONException ignored) {
            }
		}
		return isBookmark;
	}

	public boolean toggleBookmark(String entityOid) {
		if (entityOid != null ) {
			return Bookmark.toggleBookmark(tableName, entityOid);
		}
		return false;
	}


	public void initButton(ImageButton bmButton) {
		BookmarkMetadata bmMetadata = new BookmarkMetadata();
		bmButton.setTag(bmMetadata);
	}


	/**
	 * Creates the OnClickListener that will handle the onClick event for the
	 * bookmark button
	 * 
	 * @param bookmark
	 *            - this is the button that will be the bookmark button
	 * @param itemData
	 *            - specific data loaded from the database to populate the
	 *            bookmark button
	 * @return true if the listener was set, false if not
	 */
	public boolean loadBookmark(ImageButton bookmark, JSONObject itemData, ADataSourceAdapter adapterView) {
		boolean success = false;
		// Rows with no "favoriteOid" key at all get no listener and the method returns false.
		if (bookmark != null && itemData != null && itemData.has("favoriteOid")) {
            BookmarkMetadata bmMetadata = (BookmarkMetadata) bookmark.getTag();
            if (bmMetadata != null) {
                bmMetadata.oid = itemData.optString("oid");
                boolean isEntityBookmark = isBookmark(itemData);
                if (isEntityBookmark) {
                    bookmark.setSelected(true);
                } else {
                    bookmark.setSelected(false);
                }

                bookmark.setOnClickListener(new BookmarkListener(adapterView, itemData));
                success = true;
            }
		}
		return success;
	}

	/**
	 * Only a newly created bookmark is logged; a removed bookmark returns null and logs nothing.
	 */
	public static TrackedActionType logMetric(boolean isBookmarked, TrackedParameterContext context, String entityType, String entityOid) {
        TrackedActionType action = null;
        if(isBookmarked){
            action = TrackedActionType.EVENT_BOOKMARK_CREATED;
        }
		if (isBookmarked) {
            AnalyticsEngine.logBookmarkMetrics(action, context, entityType, entityOid);
		}
		return action;
	}
	/**
	 * Bookmark a single item
	 *
	 * @param tableName - the db table containing the item to bookmark
	 * @param oid - the record guid
	 * @return true if the item was successfully bookmarked, else false
	 */
	public boolean bookmarkSingle(String tableName, String oid) {
        // Observers of the activity-tracks list are notified before the bookmark write finishes.
        notifyActivityTrackChanged();
		return Bookmark.createBookmarkAndSync(tableName, oid);
	}

	/**
	 * Remove the bookmark from a single item
	 *
	 * @param tableName - the db table containing the item to bookmark
	 * @param oid - the record guid
	 * @return true if the bookmark was successfully removed, else false
	 */
	public boolean unBookmarkSingle(String tableName, String oid) {
        notifyActivityTrackChanged();
		return Bookmark.deleteBookmarkAndSync(tableName, oid);
	}

    private void notifyActivityTrackChanged() {
        Event selectedEvent = Event.getSelectedEvent();
        if (selectedEvent != null) {
            ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
            resolver.notifyChange(EventContentProvider.buildListUri(selectedEvent, "activity-tracks").build(), null);
        }
    }

	/**
	 * Create or delete a bookmark for a single entity, depending on the
	 * intentToBookmark boolean.
	 * If intentToBookmark is true, then the entity will be bookmarked, otherwise
	 * its bookmark will be removed.
	 * This method will be executed as an asyncTask.
	 *
	 * @param tableName - the db table containing the item to bookmark
	 * @param oid - the record guid
	 * @param intentToBookmark - whether the entity should be bookmarked
	 */
	public void toggleBookmarkSingleAsync(String tableName, String oid, final boolean intentToBookmark) {
		// The table and oid are passed as strings[0] and strings[1], in that order.
		new AsyncTask<String, Void, Void>() {
			@Override
			protected Void doInBackground(String... strings) {
				if (intentToBookmark) {
					bookmarkSingle(strings[0], strings[1]);
				} else {
					unBookmarkSingle(strings[0], strings[1]);
				}
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tableName, oid);
	}
	
	/**
	 * Called when the bookmark button is pressed.
	 * 
	 */
	class BookmarkListener implements View.OnClickListener {
		ADataSourceAdapter adapter;
		JSONObject item;

		BookmarkListener(ADataSourceAdapter adapter, JSONObject item) {
			this.adapter = adapter;
			this.item = item;
		}
		@Override
		public void onClick(View v) {
			BookmarkMetadata bmMetadata = (BookmarkMetadata) v.getTag();
			if (bmMetadata != null) {
				// The access handler is looked up lazily by the "access_handler" fragment tag and
				// kept for later clicks.
				if (accessHandler == null && context != null) {
					accessHandler = (AccessHandler) context.getSupportFragmentManager().findFragmentByTag("access_handler");
				}

				if (accessHandler != null) {
                    accessHandler.redirectToLoginPage(true, "loginToSyncBookmarks", null, null);
				}

				// The bookmark is toggled in storage before the cached row JSON is flipped, so the
				// button state follows the stored result.
				handleBookmarkSelection(v);
                try{
                    // The row's cached JSON is flipped between true and JSONObject.NULL so that
                    // isBookmark gives the new state when the adapter redraws, without a reload
                    // from the database.
                    if(item.opt("favoriteOid") == JSONObject.NULL){
                        item.remove("favoriteOid");
                        item.put("favoriteOid", true);
                    } else {
                        item.remove("favoriteOid");
                        item.put("favoriteOid", JSONObject.NULL);
                    }
                } catch (JSONException ignored){}
				adapter.notifyDataSetChanged();
			}
		}
		
		protected void handleBookmarkSelection(View v) {
			ImageButton bookmarkBtn = (ImageButton) v;
			BookmarkMetadata bmMetadata = (BookmarkMetadata) v.getTag();
			if (bmMetadata != null) {
                boolean bookmark = toggleBookmark(bmMetadata.oid);
                BookmarkHelper.logMetric(bookmark, TrackedParameterContext.ACTION_CONTEXT_LIST, tableName, bmMetadata.oid);
				bookmarkBtn.setSelected(bookmark);
			}
		}

	}

	public static class BookmarkMetadata {
		public String oid;
	}
}
