/*
 * Resolves an image location either from a themed icon key or from a direct asset URL, and passes
 * both through BucketUtil.parseBucketFlag. A non-empty icon name takes precedence, and the asset
 * URL is then ignored. Each getter looks up the themed image JSON again on every call.
 */
package com.pelnenix.view.util;

import android.text.TextUtils;

import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageSource
{
    private String iconName;
    private String assetUrl;

    private ImageSource(Builder builder)
    {
        this.iconName = builder.iconName;
        this.assetUrl = builder.assetUrl;
    }

    public String getAssetUrl()
    {
        String assetUrl = null;
        // A null or empty icon name falls back to the asset URL.
        if(TextUtils.isEmpty(iconName))
        {
            assetUrl = BucketUtil.parseBucketFlag(this.assetUrl);
        }
        else
        {
            JSONObject iconJson = ResourceProxy.getThemedImageJsonForKey(iconName);
            if(iconJson != null)
            {
                try
                {
                    // A missing uri key throws JSONException, which is ignored so the method
                    // returns null. A null JSON lookup also returns null.
                    assetUrl = BucketUtil.parseBucketFlag(iconJson.getString("uri"));
                }
                catch(JSONException ignored)
                {
                }
            }
        }
        return assetUrl;
    }



    public boolean isTintable()
    {
        boolean tintable = false;
        if(TextUtils.isEmpty(iconName) == false)
        {
            JSONObject iconJson = ResourceProxy.getThemedImageJsonForKey(iconName);
            // optBoolean yields false when the tintable key is absent, so such icons are not
            // tinted.
            if(iconJson != null && iconJson.optBoolean("tintable"))
            {
                tintable = true;
            }
        }
        return tintable;
    }

    public static class Builder
    {
        private String iconName;
        private String assetUrl;

        public Builder()
        {
        }

        public ImageSource build() { return new ImageSource(this); }

        public Builder iconName(String iconName)
        {
            this.iconName = iconName;
            return this;
        }

        public Builder assetUrl(String assetUrl)
        {
            this.assetUrl = assetUrl;
            return this;
        }

    }
}
