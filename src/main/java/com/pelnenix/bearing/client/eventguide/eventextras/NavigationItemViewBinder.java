/*
 * Binds side navigation rows from their item JSON, adding a badge label and icon tinting on top of
 * the base JSON binding. View holders created here carry the row's badge TextView; loadView shows
 * "badge_text" in it, or hides it when that text is empty. Icons of entries without a
 * "launch_item" key are tinted with the color setter's icon label color, or opaque white when no
 * color setter has been given.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.controller.list.binder.JSONViewBinder;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.view.util.ColorSetter;
import com.pelnenix.view.LoadableImageView;

import org.json.JSONObject;

/**
 * Concrete implementation of JSONViewBinder which handles getting and setting
 * custom fields. This implementation fills content in a given view with
 * appropriate content found in a given source JSONObject.
 *
 */
public class NavigationItemViewBinder extends JSONViewBinder {
    
    /*
     * Config
     */
    private ColorSetter colorSetter;
    
    /*
     *  Constructor
     */

    NavigationItemViewBinder(int layoutResource, String[] fromKeys, int[] toResources, ImageBinder imageBinder)
            throws RuntimeException {
        super(layoutResource, fromKeys, toResources, imageBinder);
    }
    
    /*
     * Bind methods
     */
    
    private void setBadgeViewText(NavigationItemViewHolder viewHolder, String newText) {
        // Covers both a null and an empty string; GONE rather than INVISIBLE means a hidden badge
        // takes no space in the row.
        if (TextUtils.isEmpty(newText)) {
            viewHolder.badgeView.setVisibility(View.GONE);
        } else {
            viewHolder.badgeView.setVisibility(View.VISIBLE);
            viewHolder.badgeView.setText(newText);
        }
    }
    
    @Override
    public void loadView(JSONViewBinder.ViewHolder holder, JSONObject source) {
        if (holder != null && source != null) {
            // Null holders or sources are skipped entirely, so a row without data keeps whatever
            // it last showed.
            super.loadView(holder, source);
            
            if (((NavigationItemViewHolder)holder).badgeView != null) {
                // optString returns "" when the key is missing, so items without a badge hide the
                // badge view.
                String badgeText = source.optString("badge_text");
                this.setBadgeViewText((NavigationItemViewHolder)holder, badgeText);
            }
        }
    }
    
    @Override
    protected JSONViewBinder.ViewHolder bindViewHolder(View view) {
        // Supplies the subclass holder to the base binding, which is what makes the casts in
        // loadView valid.
        JSONViewBinder.ViewHolder holder = super.bindViewHolder(view, new NavigationItemViewHolder());
        ((NavigationItemViewHolder)holder).badgeView = (TextView) view.findViewById(R.id.list_item_badge);
        return holder;
    }
    
    @Override
    protected void loadThumbnail(LoadableImageView imageView, JSONObject source) {
        ILoadable loadable = this.getLoadable(source);

        // Only entries without a "launch_item" key are tinted; launch-item icons keep their own
        // colors.
        if (loadable != null && this.isMyItem(source)) {
            if (colorSetter != null) {
                loadable.setThemedTintColor(this.colorSetter.getIconLabelColor());
            } else {
                // 0xFFFFFFFF is opaque white in ARGB, used when no color setter has been given.
                loadable.setThemedTintColor(0xFFFFFFFF);
            }
        }
        
        // INVISIBLE keeps the icon's space in the row when there is no loadable or it fails to
        // load, so the rows stay aligned.
        if (loadable == null || !imageView.load(loadable)) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }
            
    }
    
    private boolean isMyItem(JSONObject source) {
        return !source.has("launch_item");
    }
    
    void setColorSetter(ColorSetter colorSetter) {
        this.colorSetter = colorSetter;
    }
    
    private static class NavigationItemViewHolder extends ViewHolder {
        TextView badgeView;
    }
}
