package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.eventguide.list.multilevel.JavaScriptListQueryCursorModel;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.view.LoadableImageView;
import com.pelnenix.view.RoundedLoadableImageView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the ADataSourceAdapter functions for JSONList's
 */
public class JSONListAdapter extends ADataSourceAdapter {
	
	ImageBinder imageBinder;
	protected int layoutResource;
	protected String[] fromKeys;
	protected int[] toResources;
	protected LayoutInflater inflater;
	private BookmarkHelper bookmarkHelper;
	private ILoadableHandler handler;
	
	

	/**
	 * Construct this object as well as setting the views variable so each item is bound to the UI.
	 * @param context of the list
	 * @param model for the list
	 * @param layoutResource the resource of each item in the list.
	 * @param from key for the json object (row)
	 * @param to TextView that the from key will be mapped to
	 * @param fileBinder the object the knows where the image is if it's a local image
	 */
	public JSONListAdapter(Context context, Model<JSONArray> model, int layoutResource, String[] from, int[] to, final ImageBinder fileBinder)
		throws RuntimeException {
			// Set after the main constructor runs, so any binding done inside it sees no image
			// binder.
			this(context, model, layoutResource, from, to);
			this.imageBinder = fileBinder;
	}	
	
	/**
	 * Construct this object as well as setting the views variable so each item is bound to the UI.
	 * @param context of the list
	 * @param model for the list
	 * @param layoutResource the resource of each item in the list.
	 * @param from key for the json object (row)
	 * @param to TextView that the from key will be mapped to
	 */
	public JSONListAdapter(Context context, Model<JSONArray> model, int layoutResource, String[] from, int[] to)
			throws RuntimeException
	{
		// Registers this adapter as a model delegate, so the model can call back before the fields
		// below are set.
		this.setModel(model);
		this.layoutResource = layoutResource;
		this.fromKeys = from;
		this.toResources = to;
		// With a null context the inflater stays null and getView will throw on its first inflate.
		if (context != null)
		{
			inflater = LayoutInflater.from(context);
		}
	}
	
	/**
	 * Sets the bookmark helper of the adapter
	 * @param helper the helper used for bookmark support
	 */
    public void setBookmarkHelper(BookmarkHelper helper) 
	{
		this.bookmarkHelper = helper;
	}
    
    /**
     * Get if bookmarks are enabled for this adapter
     * 
     * @return whether a bookmark helper is set or not
     */
    public boolean bookmarksEnabled() 
	{
		return this.bookmarkHelper != null;
	}
    
    /**
     * @return The helper that the adapter is using for bookmark support.
     */
	protected BookmarkHelper getBookmarkHelper() 
	{
		return this.bookmarkHelper;
	}
    
    /**
     * Since the list has a layout, each of them are inflated from the root layoutResource
     * @return the inflater used for the item layouts
     */
    protected LayoutInflater getInflater() 
	{
		return this.inflater;
    }
    
	public void setBitmapHandler(ILoadableHandler handler) 
	{
		this.handler = handler;
	}
	
	/**
	 * LoadableImageView asks the dsa for this handler
	 * @return handler needed to load the image for the LoadableImageView
	 */
	public ILoadableHandler getBitmapHandler() 
	{
		return this.handler;
	}
	
	/**
	 * Use the json object to attempt to retrieve the asset's ILoadable
	 * 
	 * @param current json object from the list
	 * @return The localized loadable object
	 */
	protected ILoadable getLoadable(JSONObject entry) 
	{
		ILoadable loadable = null;
		// Only called with an image binder present, because isLoadable checks it first.
		loadable = isLoadable(entry) ? imageBinder.getLoadable(entry) : null;
		return loadable;
	}

	/**
	 * This overrides the view that is put into the list.  It caches the item views in a ViewHolder set as the view's tag.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{		
		final ViewHolder holder;
		
	    // A recycled view with no tag was not built by this adapter, so it is inflated again.
	    if (convertView == null || convertView.getTag() == null) 
	    {
	    	convertView = inflater.inflate(layoutResource, parent, false);
            holder = bindViewHolder(convertView);
            if (convertView != null) 
            {
                convertView.setTag(holder);
            }
        }
        else
        {                    
            holder = (ViewHolder) convertView.getTag();                  
        }
	    
	    // Non-JSONObject items, such as a null past the end, leave the recycled view's old
	    // contents as they were.
	    final Object entryObject = getItem(position);
	    if(entryObject instanceof JSONObject) {
	    	loadView(holder, (JSONObject)entryObject, position);
	    }
	    if (convertView != null) {
		    // The position is put in the content description, so each row can be told apart by
		    // position.
		    convertView.setContentDescription(String.valueOf(position));
	    }

		return convertView;
	}
	
    protected ViewHolder bindViewHolder(View view, final ViewHolder holder) 
    {
	    if(imageBinder != null && imageBinder.getBoundResource() != -1) 
	    {
    		// A bound resource of -1 means the binder has no image view to bind.
    		holder.setImageView((LoadableImageView)view.findViewById((imageBinder).getBoundResource()));
            if(holder.getImageView() != null) 
            {
                holder.getImageView().setBitmapHandler(getBitmapHandler());
            }
	    }
      //bookmark
		if (bookmarksEnabled()) 
		{
		    // Requires the bookmark helper to be set before rows are created; views bound earlier
		    // get no bookmark button.
		    holder.bookmark = (ImageButton) view.findViewById(getBookmarkHelper().getButtonResource());
		    getBookmarkHelper().initButton(holder.bookmark);
		}
    
	    // One text view per key; toResources must be at least as long as fromKeys.
	    holder.textViews = new TextView[fromKeys.length];
		for (int i = 0; i < fromKeys.length; i++) 
		{
			holder.textViews[i] = (TextView) view.findViewById(toResources[i]);
		}

	    return holder;
    }
    
	protected ViewHolder bindViewHolder(View view) 
	{
		return bindViewHolder(view, new ViewHolder());
	}

	/**
	 * Determines if the item is loadable: it is not if the item is null or empty, or there is no image binder with loadable keys
	 * @return boolean whether it's loadable or not
	 */
	boolean isLoadable(JSONObject entry) 
	{
		return entry != null && imageBinder != null && imageBinder.hasLoadableKeys() && entry.length() > 0;
	}
	
	/**
	 * With each json object, this loads the image & title.
	 * 
	 * @param holder for the list item
	 * @param entryObject parameters for the json object
	 */
	@SuppressWarnings("javadoc")
	public void loadView(final ViewHolder holder, JSONObject entryObject, int position) {
		if(holder == null || entryObject == null) { return; }
		
		if(holder.getImageView() != null) {
			loadThumbnail(holder.getImageView(), entryObject);
		}
		
		if (bookmarksEnabled()) {
		    if (getBookmarkHelper().loadBookmark(holder.bookmark, entryObject, this)){
		        holder.bookmark.setVisibility(View.VISIBLE);
            } else {
                holder.bookmark.setVisibility(View.GONE);
            }
		}

		for(int i=0;i < fromKeys.length; i++) {
			String key = fromKeys[i];
			String value = null;
			// A JSON null is turned into an empty value so the view is hidden, rather than showing
			// the text "null".
			if (!entryObject.isNull(key)) {
				value = entryObject.optString(key);
			} 

			setupHolder(holder.textViews[i], value);
		}
		
	}

	/**
	 * Set the text of the view, hiding it when the value is empty
	 * @param textViews that is drawn to
	 * @param value that is conencted to that JSON object
	 */
	protected void setupHolder(TextView textViews, String value) 
	{
		// Empty or null hides the view with GONE, so it takes no space.
		if(!TextUtils.isEmpty(value)) {
			textViews.setVisibility(View.VISIBLE);
			textViews.setText(value); 
		} else {
			textViews.setVisibility(View.GONE);
		}
	}
	
	/**
	 *  Since that their may be an image to bind to the list, we set that view
	 * 
	 * @param imageView for the image to be draw
	 * @param json object that has the parameters to create a ILoadable
	 */
	protected void loadThumbnail(LoadableImageView imageView, JSONObject entryObject) {
		final ILoadable loadable = getLoadable(entryObject);
		// Set even when null, so a recycled view drops its previous image.
		imageView.setLoadable(loadable);
		if(loadable != null) {
			imageView.setVisibility(View.VISIBLE);
		}
		else {
			// Keep the image space (INVISIBLE) so rows line up, unless a
			// JavaScriptListQueryCursorModel reports it has no assets; then collapse it.
			if (!(getModel() instanceof JavaScriptListQueryCursorModel) || ((JavaScriptListQueryCursorModel)getModel()).hasAssets()) {
				imageView.setVisibility(View.INVISIBLE);
			} else {
				imageView.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Cached child views for one row, kept in the row's tag.
	 */
	public static class ViewHolder {
		public TextView[] textViews;
		public LoadableImageView imageView;
		public ImageButton bookmark;
		
		public void setImageView(LoadableImageView imageView) {
			this.imageView = imageView;
		}
		
		public LoadableImageView getImageView() {
			return imageView;
		}
	}
	
	public static class RoundedViewHolder extends ViewHolder {

		public RoundedLoadableImageView roundImageView;

		@Override
		public void setImageView(LoadableImageView imageView) {
			// The plain imageView field stays null here; use getImageView to reach the rounded
			// view.
			roundImageView = (RoundedLoadableImageView)imageView;
		}

		@Override
		public LoadableImageView getImageView() {
			return roundImageView;
		}

	}
	
}
