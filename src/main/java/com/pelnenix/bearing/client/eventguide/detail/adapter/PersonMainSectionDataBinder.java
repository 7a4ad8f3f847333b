/*
 * Shows one person record as a single row with either a photo or a default avatar, a name, a job
 * title, an organization, and an optional note and bookmark bar. The photo and the default avatar
 * are switched so that only one is visible. An IllegalArgumentException raised while starting the
 * image load is logged as a warning, and binding goes on with the text fields. Note and bookmark
 * clicks go to the section's detail callback with indexes 0 and 1.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.content.Context;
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
import com.pelnenix.bearing.client.model.PersonDetailMainSection;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.PendingImageLayout;
import com.pelnenix.view.StyledCustomToggleButton;
import com.pelnenix.view.glide.TintableTarget;

public class PersonMainSectionDataBinder extends RecyclerViewDataBinder<PersonMainSectionDataBinder.ViewHolder> {

    /**
     * Log tag taken from the class name, used when a warning is logged in bindViewHolder.
     */
    private static final String TAG = PersonMainSectionDataBinder.class.getSimpleName();

    /**
     * Set only in the constructor. A null value makes bindViewHolder do nothing.
     */
    private PersonDetailMainSection data;

    public PersonMainSectionDataBinder(RecyclerViewDataBindAdapter dataBindAdapter, PersonDetailMainSection data) {
        super(dataBindAdapter);
        this.data = data;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_person_detail_main_section, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        if (data != null){
            if(!TextUtils.isEmpty(data.getImageUrl())) {
                // Visibility is switched before the load, so if loadImage throws, the image view
                // stays shown and the avatar stays hidden. The exception is only logged, and the
                // text fields below are still bound.
                try {
                    holder.mainImage.setVisibility(View.VISIBLE);
                    holder.defaultAvatar.setVisibility(View.GONE);
                    ImageLoader.loadImage(new TintableTarget(holder.mainImage.getImageView(), false, R.color.cc_medium_grey), data.getImageUrl(),
                            new ImageLoader.Options() {{
                                crossFade = true;
                            }});
                } catch(IllegalArgumentException ex) {
                    CCLogger.warn(TAG, "bindViewHolder: " + ex.getMessage());
                }
            } else {
                holder.mainImage.setVisibility(View.GONE);
                holder.defaultAvatar.setVisibility(View.VISIBLE);
            }

            // Each of the three text fields is hidden independently when its value is null or
            // empty.
            setupTextView(holder.name, data.getName());
            setupTextView(holder.jobTitle, data.getJobTitle());
            setupTextView(holder.organization, data.getOrganization());

            // A new OpenedEvent is queried on each bind. When the personal features are off, the
            // bar and divider are hidden and no listeners are set.
            OpenedEvent oe= new OpenedEvent();
            if(oe.isMyStuffEnabled()) {
                holder.buttonArea.setVisibility(View.VISIBLE);
                holder.divider.setVisibility(View.VISIBLE);

                setupNoteButton(holder.noteButton);
                setupBookmarkButton(holder.bookmarkButton);
            } else {
                holder.buttonArea.setVisibility(View.GONE);
                holder.divider.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the view with its text when the text is non-empty; otherwise sets it to GONE so it
     * leaves no gap.
     */
    private void setupTextView(TextView view, String text) {
        if (!TextUtils.isEmpty(text)) {
            view.setVisibility(View.VISIBLE);
            view.setText(text);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private void setupNoteButton(StyledCustomToggleButton button) {
        // The checked state mirrors data.hasNote(). The click only forwards index 0 to the
        // callback, which is fetched when the click happens.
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

    private void setupBookmarkButton(StyledCustomToggleButton button) {
        button.setCheckedState(data.isBookmarked());
        Context context = button.getContext();
        // The label is chosen from isSelected() just after setCheckedState, so it follows whatever
        // selected state that call leaves.
        button.setText(button.isSelected() ? context.getString(com.pelnenix.bearing.R.string.detail_page_action_bar_bookmarked) : context.getString(com.pelnenix.bearing.R.string.detail_page_action_bar_bookmark));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BasicDetailMainCallback mainCallback = data.getDetailMainCallback();
                if(mainCallback != null){
                    // Index 1 reports a bookmark press to the callback.
                    mainCallback.bottomButtonClicked(1);
                }
            }
        });


    }

    @Override
    public int getItemCount() {
        // The section always has exactly one row.
        return 1;
    }

    /**
     * Looks up the row's views once per inflated layout. The note and bookmark buttons and the
     * button bar use ids shared with the other detail binders.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        PendingImageLayout mainImage;
        View defaultAvatar;
        TextView name, jobTitle, organization;
        public View divider;
        public View buttonArea;
        StyledCustomToggleButton noteButton, bookmarkButton;


        public ViewHolder(View itemView) {
            super(itemView);

            mainImage = (PendingImageLayout) itemView.findViewById(R.id.view_person_detail_main_image);
            defaultAvatar = itemView.findViewById(R.id.default_avatar);
            name = (TextView) itemView.findViewById(R.id.view_person_detail_name);
            jobTitle = (TextView) itemView.findViewById(R.id.view_person_detail_job_title);
            organization = (TextView) itemView.findViewById(R.id.view_person_detail_organization);
            divider = itemView.findViewById(R.id.view_person_detail_divider);
            buttonArea = itemView.findViewById(R.id.view_person_detail_main_buttonbar);
            noteButton = (StyledCustomToggleButton)itemView.findViewById(R.id.view_basic_detail_buttonbar_note);
            bookmarkButton = (StyledCustomToggleButton)itemView.findViewById(R.id.view_basic_detail_buttonbar_bookmark);

        }
    }
}
