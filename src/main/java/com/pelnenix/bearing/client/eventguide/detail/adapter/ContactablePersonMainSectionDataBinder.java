/*
 * Binds the single header row of a person detail screen: name, job title, company, an avatar, an
 * optional warning line and a bar of four action buttons. All state comes from the
 * ContactablePersonDetailMainSection given to the constructor. bindViewHolder reads that section
 * on each bind and does nothing when it is null. Button clicks go to the section's callback with
 * an index: 0 for note, 1 for message, 2 for contact and 3 for meeting. The button bar and its
 * divider appear only when isMyStuffEnabled() on a freshly created OpenedEvent returns true.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.ContactablePersonDetailMainSection;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.view.PersonAvatarPendingImageLayout;
import com.pelnenix.view.StyledCustomToggleButton;
import com.pelnenix.view.glide.TintableTarget;

public class ContactablePersonMainSectionDataBinder extends RecyclerViewDataBinder<ContactablePersonMainSectionDataBinder.ViewHolder>{

    /**
     * Section model for the row. When it is null, binding leaves the holder's views as they were
     * inflated or last bound.
     */
    private ContactablePersonDetailMainSection data;

    public ContactablePersonMainSectionDataBinder(RecyclerViewDataBindAdapter dataBindAdapter, ContactablePersonDetailMainSection data){
        super(dataBindAdapter);
        this.data = data;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        // attachToRoot is false because the RecyclerView adds the row view to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_attendee_detail_main_section, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        if(data != null){

            setupTextView(holder.name, data.getName());
            setupTextView(holder.title, data.getJobTitle());
            setupTextView(holder.company, data.getCompany());

            // the placeholder avatar URL counts as having no image
            if (TextUtils.isEmpty(data.getImageUrl()) || data.getImageUrl().equals("https://accounts.example/assets/user-profiles/avatar.png")) {
                // With no usable URL, initials take priority over the default round avatar
                // drawable. The progress bar is hidden in both branches because nothing is
                // loading.
                if (!TextUtils.isEmpty(getData().getInitials())) {
                    holder.avatarLayout.getInitialsTextView().setText(getData().getInitials());
                    holder.avatarLayout.getInitialsTextView().setVisibility(View.VISIBLE);
                    holder.avatarLayout.getProgressBar().setVisibility(View.GONE);
                    holder.avatarLayout.getImageView().setVisibility(View.GONE);
                } else {
                    holder.avatarLayout.getInitialsTextView().setVisibility(View.GONE);
                    holder.avatarLayout.getProgressBar().setVisibility(View.GONE);
                    holder.avatarLayout.getImageView().setVisibility(View.VISIBLE);
                    holder.avatarLayout.getImageView().setImageResource(R.drawable.default_avatar_round_big);
                }
            } else {
                // For a real URL, the progress bar and the image view are shown together while the
                // loader fetches into the image view, and the initials are hidden.
                holder.avatarLayout.getInitialsTextView().setVisibility(View.GONE);
                holder.avatarLayout.getProgressBar().setVisibility(View.VISIBLE);
                holder.avatarLayout.getImageView().setVisibility(View.VISIBLE);
                // Double-brace initialisation creates an anonymous Options subclass whose instance
                // initialiser turns on cross-fade for this load.
                ImageLoader.Options options = new ImageLoader.Options() {{ crossFade = true; }};

                // The avatar image view is wrapped in a TintableTarget, passing false and the
                // medium grey colour resource, and the URL is loaded into it.
                ImageLoader.loadImage(new TintableTarget(holder.avatarLayout.getImageView(), false, R.color.cc_medium_grey),
                        data.getImageUrl(),
                        options);
            }

            // A warning resource id of 0 means there is no warning. Any other value is used as a
            // string resource for the inactive-state line.
            if(data.getWarningTextRes() == 0){
                holder.inactiveState.setVisibility(View.GONE);
            }else{
                holder.inactiveState.setVisibility(View.VISIBLE);
                holder.inactiveState.setText(data.getWarningTextRes());
            }

            // A new OpenedEvent is created and queried on every bind, so no result is kept between
            // binds.
            OpenedEvent event = new OpenedEvent();
            if(event.isMyStuffEnabled()) {
                holder.divider.setVisibility(View.VISIBLE);
                holder.mainButtonbar.setVisibility(View.VISIBLE);
                setupNoteButton(holder.noteButton);
                setupMessageButton(holder.messageButton);
                setupContactButton(holder.contactButton);
                setupMeetingButton(holder.meetingButton);
            }else{
                holder.divider.setVisibility(View.GONE);
                holder.mainButtonbar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null or empty text hides the view so a missing field takes no space. Any other text makes
     * the view visible again, which matters when a holder is rebound with different data.
     */
    private void setupTextView(TextView textView, String text){
        if (!TextUtils.isEmpty(text)) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }else{
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * The fill state comes from the section. A click goes straight to the section's callback with
     * index 0, the same route callbackToMain takes for the other buttons.
     */
    private void setupNoteButton(StyledCustomToggleButton noteButton){
        noteButton.setCheckedState(data.shouldFillNoteButton());
        noteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactablePersonDetailMainCallback callback = data.getCallback();
                if(callback != null){
                    callback.bottomButtonClicked(0);
                }
            }
        });
    }

    private void setupMessageButton(StyledCustomToggleButton messageButton){
        messageButton.setCheckedState(data.shouldFillMessagingIcon());
        // If the section says not to add messaging, the button is hidden. Otherwise a click
        // reports index 1.
        if(!data.shouldAddMessagingIcon()){
            messageButton.setVisibility(View.GONE);
        }else{
            messageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callbackToMain(1);
                }
            });
        }
    }

    /**
     * Every state starts unchecked and not clickable. Only state 1 attaches a listener, and
     * setOnClickListener makes the view clickable again, so its clicks report index 2.
     */
    private void setupContactButton(StyledCustomToggleButton contactButton){
        contactButton.setCheckedState(false);
        contactButton.setClickable(false);
        // States 2 and 3 relabel the button with pending or connected text and a top icon, and
        // state 3 also shows it checked. Values outside 0 to 3 leave the button as the preceding
        // lines set it.
        switch (data.getContactButtonState()){
            case 0:
                contactButton.setVisibility(View.GONE);
                break;
            case 1:
                contactButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callbackToMain(2);
                    }
                });
                break;
            case 2:
                contactButton.setText(contactButton.getContext().getString(com.pelnenix.bearing.R.string.detail_page_action_bar_pending_contact));
                // Only the pending state recolours the text.
                contactButton.setTextColor(ContextCompat.getColor(contactButton.getContext(), R.color.session_detail_checked_in_text));
                contactButton.setCompoundDrawablesWithIntrinsicBounds(null, contactButton.getContext().getDrawable(R.drawable.icon_contact_pending), null, null);
                break;
            case 3:
                contactButton.setText(contactButton.getContext().getString(com.pelnenix.bearing.R.string.detail_page_action_bar_connected_contact));
                contactButton.setCompoundDrawablesWithIntrinsicBounds(null, contactButton.getContext().getDrawable(R.drawable.icon_contact_accepted), null, null);
                contactButton.setCheckedState(true);
                break;
        }
    }

    private void setupMeetingButton(StyledCustomToggleButton meetingButton){
        meetingButton.setCheckedState(false);
        // The button is unchecked in every case. It is hidden unless the section asks for a
        // meeting icon; when shown, a click reports index 3.
        if(!data.shouldAddMeetingIcon()){
            meetingButton.setVisibility(View.GONE);
        }else {
            meetingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callbackToMain(3);
                }
            });
        }
    }

    /**
     * Shared by the message, contact and meeting buttons. When the section has no callback, the
     * click is dropped.
     */
    private void callbackToMain(int button){
        ContactablePersonDetailMainCallback callback = data.getCallback();
        if(callback != null){
            callback.bottomButtonClicked(button);
        }
    }

    @Override
    public int getItemCount() {
        // This binder always contributes exactly one row.
        return 1;
    }

    /**
     * Returns the same reference as the data field; the initials branch of bindViewHolder reads
     * through it.
     */
    public ContactablePersonDetailMainSection getData(){
        return data;
    }

    /**
     * Holds the views found once per inflated layout. The divider and the button bar are public,
     * while the other fields are package-private.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{

        TextView name, company, title, inactiveState;
        PersonAvatarPendingImageLayout avatarLayout;
        StyledCustomToggleButton noteButton, messageButton, contactButton, meetingButton;
        public View divider;
        public LinearLayout mainButtonbar;

        public ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.view_attendee_detail_name);
            company = (TextView) itemView.findViewById(R.id.view_attendee_detail_company);
            title = (TextView) itemView.findViewById(R.id.view_attendee_detail_job_title);
            inactiveState = (TextView) itemView.findViewById(R.id.view_attendee_inactive_state);
            avatarLayout = (PersonAvatarPendingImageLayout) itemView.findViewById(R.id.view_attendee_detail_avatar_container);

            noteButton = (StyledCustomToggleButton) itemView.findViewById(R.id.view_attendee_detail_buttonbar_note);
            messageButton = (StyledCustomToggleButton) itemView.findViewById(R.id.view_attendee_detail_buttonbar_message);
            contactButton = (StyledCustomToggleButton) itemView.findViewById(R.id.view_attendee_detail_buttonbar_contact);
            meetingButton = (StyledCustomToggleButton) itemView.findViewById(R.id.view_attendee_detail_buttonbar_meeting);
            divider = itemView.findViewById(R.id.view_attendee_divider);
            mainButtonbar = (LinearLayout) itemView.findViewById(R.id.view_attendee_detail_main_buttonbar);
        }
    }
}
