/*
 * Shows one organization record as a single row with a header image, a location button, a name,
 * and an optional note and bookmark bar. The binder keeps the last image URL it loaded in
 * prevOrgImageURL, so rebinding with the same URL does not start another load. If the record has a
 * location oid, the location button opens a map detail page; if it has only a name, the button is
 * shown disabled and greyed; if it has no name, the button's parent is hidden. Note and bookmark
 * clicks go to the section's detail callback with indexes 0 and 1.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.OrganizationDetailMainSection;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.view.PendingImageLayout;
import com.pelnenix.view.StyledCustomToggleButton;
import com.pelnenix.view.StyledMaterialButton;
import com.pelnenix.view.glide.TintableTarget;

public class OrganizationMainSectionDataBinder extends RecyclerViewDataBinder<OrganizationMainSectionDataBinder.ViewHolder> {

    private final OrganizationDetailMainSection data;
    /**
     * Held on the binder rather than on the holder, so it survives across binds for as long as
     * this binder lives.
     */
    private String prevOrgImageURL;

    public OrganizationMainSectionDataBinder(RecyclerViewDataBindAdapter dataBindAdapter, OrganizationDetailMainSection data) {
        super(dataBindAdapter);
        this.data = data;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_organization_detail_main_section, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        if (data != null){
            // Example: on the first bind with URL "a", prev is null, so the image loads and prev
            // becomes "a". A second bind with "a" skips the load and leaves visibility as it was.
            // An empty URL hides the image.
            if(!TextUtils.isEmpty(data.getImageUrl()) &&
                    (prevOrgImageURL == null || !prevOrgImageURL.equals(data.getImageUrl()))) {
                prevOrgImageURL = data.getImageUrl();
                holder.mainImage.setVisibility(View.VISIBLE);
                // The image loads into the layout's inner ImageView through a tintable target
                // given the medium-grey colour, with a cross-fade.
                ImageLoader.loadImage(new TintableTarget(holder.mainImage.getImageView(), false, R.color.cc_medium_grey),
                        data.getImageUrl(), new ImageLoader.Options(){{crossFade = true;}});
            } else if (TextUtils.isEmpty(data.getImageUrl()) ){
                holder.mainImage.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(data.getLocationName())) {
                holder.locationButton.setText(data.getLocationName());
                // Whether a location oid exists decides between a tappable location button and a
                // disabled grey one.
                if(!TextUtils.isEmpty(data.getLocationOid())){
                    holder.locationButton.setEnabled(true);
                    holder.locationButton.setStyledDrawableStart(R.color.list_section_header_text);
                    holder.locationButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Context context = v.getContext();
                            if (context != null) {
                                IntentBuilder intentBuilder = new IntentBuilder();
                                // The detail map URL is built from the location oid with a null
                                // table name. If IntentBuilder returns no intent, the tap does
                                // nothing.
                                String url = NavigatorUrl.detailMapUrlWithTableNameAndOid(null, data.getLocationOid());
                                Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(v.getContext(), url);
                                if (intent != null) {
                                    context.startActivity(intent);
                                }
                            }
                        }
                    });
                } else {
                    // Disabled styling: the parent gets a dark bordered background, and the button
                    // gets a white background and tint, grey text and a grey start icon, so it
                    // reads as plain text.
                    Context context = holder.itemView.getContext();

                    holder.locationButton.setEnabled(false);
                    holder.locationButton.setStyledDrawableStart(R.color.cc_medium_grey);
                    ((View) holder.locationButton.getParent()).setBackgroundResource(R.drawable.bordered_rectangle_dark);
                    holder.locationButton.setBackgroundColor(ContextCompat.getColor(context,R.color.cc_white));
                    holder.locationButton.setSupportBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context,R.color.cc_white)));
                    holder.locationButton.setTextColor(ContextCompat.getColor(context,R.color.cc_medium_grey));
                }
            } else {
                ((View)holder.locationButton.getParent()).setVisibility(View.GONE);
            }

            // The name is set after the location button, and it is hidden when empty, just like
            // the other optional fields.
            setupTextView(holder.name, data.getName());
            setupButtonBar(holder);
        }
    }

    @Override
    public int getItemCount() {
        // The section always has exactly one row.
        return 1;
    }

    private void setupTextView(TextView view, String text) {
        if(!TextUtils.isEmpty(text)) {
            view.setVisibility(View.VISIBLE);
            view.setText(text);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private void setupButtonBar(ViewHolder holder){
        // A new OpenedEvent is queried on each bind. When the personal features are off, the bar
        // and divider are hidden and the buttons get no listeners.
        OpenedEvent oe = new OpenedEvent();

        if(oe.isMyStuffEnabled()){
            holder.divider.setVisibility(View.VISIBLE);
            holder.buttonBar.setVisibility(View.VISIBLE);
            setupButtonBarNote(holder.noteButton);
            setupButtonBarBookmark(holder.bookmarkButton);
        } else {
            holder.divider.setVisibility(View.GONE);
            holder.buttonBar.setVisibility(View.GONE);
        }

    }

    private void setupButtonBarNote(StyledCustomToggleButton button) {
        // The state only mirrors data.hasNote(). The click is handed to the callback, which is
        // fetched at click time, as index 0.
        button.setCheckedState(data.hasNote());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //let the main view handle the note button
                BasicDetailMainCallback mainCallback = data.getDetailMainCallback();
                if(mainCallback != null){
                    mainCallback.bottomButtonClicked(0);
                }
            }
        });
    }

    private void setupButtonBarBookmark(StyledCustomToggleButton button) {
        button.setCheckedState(data.isBookmarked());
        Context context = button.getContext();
        // The label follows isSelected() as left by setCheckedState just above.
        button.setText(button.isSelected() ? context.getString(com.pelnenix.bearing.R.string.detail_page_action_bar_bookmarked) : context.getString(com.pelnenix.bearing.R.string.detail_page_action_bar_bookmark));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BasicDetailMainCallback mainCallback = data.getDetailMainCallback();
                if(mainCallback != null){
                    // Index 1 marks a bookmark press for the callback.
                    mainCallback.bottomButtonClicked(1);
                }
            }
        });
    }

    /**
     * Looks up the row's views once per inflated layout. The button bar and the two toggle buttons
     * use the same ids as in the other detail binders.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        PendingImageLayout mainImage;
        StyledMaterialButton locationButton;
        TextView name;
        StyledCustomToggleButton noteButton, bookmarkButton;

        public View divider;
        public View buttonBar;

        public ViewHolder(View itemView) {
            super(itemView);

            mainImage = (PendingImageLayout) itemView.findViewById(R.id.view_organization_detail_main_image);
            locationButton = (StyledMaterialButton) itemView.findViewById(R.id.view_organization_detail_main_location_button);
            name = (TextView) itemView.findViewById(R.id.view_organization_detail_main_title);
            noteButton = (StyledCustomToggleButton)itemView.findViewById(R.id.view_basic_detail_buttonbar_note);
            bookmarkButton = (StyledCustomToggleButton)itemView.findViewById(R.id.view_basic_detail_buttonbar_bookmark);
            divider = itemView.findViewById(R.id.view_organization_detail_main_divider);
            buttonBar = itemView.findViewById(R.id.view_person_detail_main_buttonbar);
        }
    }
}
