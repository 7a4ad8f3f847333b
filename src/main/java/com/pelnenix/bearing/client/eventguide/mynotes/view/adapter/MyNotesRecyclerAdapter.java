/*
 * Binds the list of notes to rows in a RecyclerView. Each row shows the time elapsed since the
 * note's last update or creation, the note's message and the name of the entity it belongs to.
 * Tapping a row opens the note's edit page, while the delete button asks the action listener for a
 * confirmation dialog, passing the row's adapter position. The adapter holds the list by
 * reference: swapData replaces it, and removeNote changes it in place.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.view.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.mynotes.IMyNotesAction;
import com.pelnenix.bearing.client.eventguide.mynotes.model.MyNote;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.util.ISwipable;
import com.loopeer.itemtouchhelperextension.Extension;

import java.util.Date;
import java.util.List;

public class MyNotesRecyclerAdapter extends RecyclerView.Adapter<MyNotesRecyclerAdapter.ItemViewHolder> {

    protected List<MyNote> data;
    /**
     * Receives the delete requests from rows; a null listener makes the delete button do nothing.
     */
    private IMyNotesAction myNotesActionListener;

    public MyNotesRecyclerAdapter(IMyNotesAction myNotesActionListener) {
        this.myNotesActionListener = myNotesActionListener;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_my_notes, parent, false);

        ItemViewHolder vh = new ItemViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        MyNote myNote = data.get(position);
        holder.bindView(myNote);
    }

    @Override
    public int getItemCount() {
        // Reports zero rows until a list has been swapped in, so isEmpty is true before the first
        // load and after the list is reset to null.
        return data != null ? data.size() : 0;
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    public List<MyNote> getData() {
        return data;
    }

    public void swapData(List<MyNote> data) {
        this.data = data;
        // Rebinds every visible row, because the new list may differ at any position.
        notifyDataSetChanged();
    }

    public void removeNote(int position) {
        if (data != null && position >= 0 && position < data.size()) {
            // An out-of-range position leaves the list unchanged.
            data.remove(position);
        }
        // notifyItemRemoved lets the RecyclerView animate the removal of that single row instead
        // of redrawing the whole list.
        notifyItemRemoved(position);
    }

    /**
     * Row holder that also serves as the click listener for both the row content and the delete
     * button. It exposes the content view and the delete button's width to the swipe helper, so
     * swiping moves the content aside to reveal the button.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ISwipable, Extension {

        TextView notificationTimeElapsed;
        TextView noteText;
        TextView noteContext;
        View actionDelete;
        View contentView;
        /**
         * Set on each bind, so clicks always act on the note the recycled row currently shows.
         */
        MyNote myNote;

        ItemViewHolder(View view) {
            super(view);
            contentView = view.findViewById(R.id.cc_my_notes_item_container);
            notificationTimeElapsed = (TextView) view.findViewById(R.id.cc_my_notes_time_elapsed);
            noteText = (TextView) view.findViewById(R.id.cc_my_notes_text);
            noteContext = (TextView) view.findViewById(R.id.cc_my_notes_context);
            actionDelete = view.findViewById(R.id.action_delete);
            actionDelete.setOnClickListener(this);
            contentView.setOnClickListener(this);
        }

        void bindView(final MyNote myNote) {
            this.myNote = myNote;
            CompassItem compassItem = myNote.getCompassItem();
            Date sortDate = compassItem.getUpdatedAt();
            if (sortDate == null) {
                sortDate = compassItem.getCreatedAt();
            }
            // When both dates are null, the elapsed-time view is left unchanged.
            if (sortDate != null) {
                notificationTimeElapsed.setText(DateUtility.getElapsedTimeInSmartFormat(sortDate));
            }
            noteText.setText(compassItem.getMessage());
            noteContext.setText(myNote.getName());
        }

        @Override
        public void onClick(View v) {
            // The content view and the delete button share this listener, so the view id decides
            // which action runs.
            if (R.id.action_delete == v.getId()) {
                if (MyNotesRecyclerAdapter.this.myNotesActionListener != null) {
                    MyNotesRecyclerAdapter.this.myNotesActionListener.showDeleteConfirmationDialog(myNote.getCompassItem(),
                            getAdapterPosition());
                }
            } else {
                openNoteEditPage(v);
            }
        }

        private void openNoteEditPage(View v) {
            String nxUrl = SocialSharingHandler.getNxUrlForNote(myNote.getCompassItem().getOid());
            // Nothing happens when no URL can be built for the note.
            if (!TextUtils.isEmpty(nxUrl)) {
                IntentBuilder intentBuilder = new IntentBuilder();
                Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(v.getContext(), nxUrl);
                // The edit page receives the full item as an extra, in addition to the URL.
                intent.putExtra("compass_item_tag", myNote.getCompassItem());
                v.getContext().startActivity(intent);
            }
        }

        @Override
        public float getActionWidth() {
            // The swipe distance equals the delete button's width, so a full swipe uncovers
            // exactly that button.
            return actionDelete.getWidth();
        }

        @Override
        public boolean isSwipable() {
            return true;
        }

        @Override
        public View getContentView() {
            return contentView;
        }
    }
}
