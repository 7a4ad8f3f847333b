/*
 * Builds a single row of social-network buttons, one each for the LinkedIn, Facebook and Twitter
 * URLs read from an ISocialData, and hides any button whose URL is empty. The constructor reads
 * the URLs, entity oid and table name once into fields, so later changes to the source object are
 * not seen. bindViewHolder stores each URL as its button's view tag and attaches one shared click
 * listener. On tap the listener reads the tag back, tries to open it through IntentBuilder, then
 * logs an analytics action whose network is found by matching the URL against the stored fields.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.ISocialData;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;

import java.util.ArrayList;
import java.util.List;

public class SocialNetworkDataBinder extends RecyclerViewDataBinder<SocialNetworkDataBinder.ViewHolder> {

    /**
     * The oid and table name are used only in logSocialAction, where they identify the entity
     * whose social link was tapped.
     */
    String oid;
    String tableName;
    String linkedInUrl;
    String facebookUrl;
    String twitterUrl;
    /**
     * Created lazily by getOnClickListener and shared by all three buttons, which are told apart
     * only by the URL held in their view tag.
     */
    private View.OnClickListener clickListener;

    static class ViewHolder extends RecyclerView.ViewHolder {
        View linkedInButton, facebookButton, twitterButton;

        public ViewHolder(View view) {
            super(view);
            linkedInButton  = view.findViewById(R.id.detail_linkedin_button);
            facebookButton = view.findViewById(R.id.detail_facebook_button);
            twitterButton = view.findViewById(R.id.detail_twitter_button);

        }
    }

    public SocialNetworkDataBinder(RecyclerViewDataBindAdapter dataBindAdapter, ISocialData socialData) {
        super(dataBindAdapter);

        oid = socialData.getSocialDataEntityOid();
        tableName = socialData.getSocialDataEntityTableName();

        linkedInUrl = socialData.getLinkedinUrl();
        facebookUrl = socialData.getFacebookUrl();
        twitterUrl = socialData.getTwitterUrl();
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.person_detail_socialnetwork_buttons, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        // TextUtils.isEmpty is true for both null and "", so a missing URL hides the button; GONE
        // also removes its space from the row.
        if (TextUtils.isEmpty(linkedInUrl)) {
            holder.linkedInButton.setVisibility(View.GONE);
        } else {
            // VISIBLE is set explicitly so that a holder hidden in an earlier bind shows the
            // button again.
            holder.linkedInButton.setVisibility(View.VISIBLE);
            holder.linkedInButton.setTag(linkedInUrl);
            holder.linkedInButton.setOnClickListener(getOnClickListener());
        }

        if (TextUtils.isEmpty(facebookUrl)) {
            holder.facebookButton.setVisibility(View.GONE);
        } else {
            holder.facebookButton.setVisibility(View.VISIBLE);
            holder.facebookButton.setTag(facebookUrl);
            holder.facebookButton.setOnClickListener(getOnClickListener());
        }

        if (TextUtils.isEmpty(twitterUrl)) {
            holder.twitterButton.setVisibility(View.GONE);
        } else {
            holder.twitterButton.setVisibility(View.VISIBLE);
            holder.twitterButton.setTag(twitterUrl);
            holder.twitterButton.setOnClickListener(getOnClickListener());
        }
    }

    @Override
    public int getItemCount() {
        // Always exactly one row holding all three buttons, even when every URL is empty and the
        // row shows no buttons.
        return 1;
    }

    private View.OnClickListener getOnClickListener() {
        // Built on first use; later binds reuse the same instance.
        if (clickListener == null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only buttons that bindViewHolder gave a URL tag react; any other tag is
                    // ignored without logging.
                    if (v.getTag() instanceof String) {
                        String socialNetworkUrl = (String)v.getTag();
                        IntentBuilder intentBuilder = new IntentBuilder();

                        try{
                            // buildIntentFromUrl can throw NullIntentException, which the catch
                            // below absorbs.
                            Intent intent = intentBuilder.buildIntentFromUrl(v.getContext(), socialNetworkUrl);
                            v.getContext().startActivity(intent);
                        }catch (NullIntentException nullIntent){
                            // No intent for this URL; nothing is opened, the tap is still logged
                        }
                        // Placed after the try block so the tap is logged both when the activity
                        // starts and when no intent could be built.
                        logSocialAction(socialNetworkUrl);
                    }
                }
            };
        }

        return clickListener;
    }

    private void logSocialAction(String url) {
        TrackedParameterMap parameterMap = new TrackedParameterMap();
        parameterMap.put(TrackedParameterType.ACTION_CONTEXT, TrackedParameterContext.ACTION_CONTEXT_DETAIL);
        List<String> network = new ArrayList<>(1);
        // Checks run in order LinkedIn, Facebook, Twitter, so if two fields hold the same URL the
        // first match wins; for example a URL equal only to facebookUrl puts the Facebook provider
        // value in the list. If nothing matches, the list stays empty but is still logged.
        if(url.equals(linkedInUrl)){
            network.add(TrackedParameterValue.AUTH_PROVIDER_LINKEDIN.toString());
        }else if(url.equals(facebookUrl)){
            network.add(TrackedParameterValue.AUTH_PROVIDER_FACEBOOK.toString());
        }else if(url.equals(twitterUrl)){
            network.add(TrackedParameterValue.AUTH_PROVIDER_TWITTER.toString());
        }
        parameterMap.put(TrackedParameterType.NETWORK, network);
        parameterMap.put(TrackedParameterType.ENTITY_RECORD_OID, oid);
        parameterMap.put(TrackedParameterType.ENTITY_TABLE_NAME, tableName);

        AnalyticsEngine.logAction(TrackedActionType.EVENT_SOCIAL_ACTION, parameterMap);
    }

}
