/*
 * Binds an empty-state row of a RecyclerView: an icon, title, description and action button, each
 * found by id in the item view. Both constructors start with every element hidden, and each setter
 * fills in one element and makes it visible. The nested EmptyListItem records contents and
 * visibilities, so getEmptyListItem can snapshot a holder and pass the state through a Parcel. The
 * second constructor then rebuilds the same state in another holder.
 */
package com.pelnenix.view;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;

/**
 * This class is to be used in implementations of RecyclerViews
 * that need to be able to display a RecyclerView of ListItems
 * and, when the adapter is empty, display text explaining this.
 */
public class EmptyListViewHolder extends RecyclerView.ViewHolder {

    public ImageView icon;
    public TextView title;
    public TextView description;
    public StyledMaterialButton actionButton;
    private int drawableRes;  // kept so getEmptyListItem can store the icon

    /**
     * This constructor hides all ui elements.
     * Use setter methods for this class to use this view
     */
    public EmptyListViewHolder(View itemView) {
        super(itemView);
        icon = (ImageView) itemView.findViewById(R.id.empty_state_icon);
        title = (TextView) itemView.findViewById(R.id.empty_state_title);
        description = (TextView) itemView.findViewById(R.id.empty_state_description);
        actionButton = (StyledMaterialButton) itemView.findViewById(R.id.empty_state_action_button);
        // Elements stay GONE until a setter supplies content.
        hideAllElements();
    }

    /**
     * emptyListItem must be non-null; its fields are read directly.
     */
    public EmptyListViewHolder(View itemView, EmptyListItem emptyListItem) {
        super(itemView);
        icon = (ImageView) itemView.findViewById(R.id.empty_state_icon);
        title = (TextView) itemView.findViewById(R.id.empty_state_title);
        description = (TextView) itemView.findViewById(R.id.empty_state_description);
        actionButton = (StyledMaterialButton) itemView.findViewById(R.id.empty_state_action_button);
        hideAllElements();

        // A resource id of 0 means no icon, so the setter is skipped.
        if (emptyListItem.getIconDrawableRes() != 0) {
            setIconDrawableRes(emptyListItem.getIconDrawableRes());
        }
        String emptyListItemTitle = emptyListItem.title;
        // Null or empty texts are not set, leaving whatever the view already holds.
        if (!TextUtils.isEmpty(emptyListItemTitle)) {
            setTitleText(emptyListItemTitle);
        }
        String emptyListItemDescription = emptyListItem.description;
        if (!TextUtils.isEmpty(emptyListItemDescription)) {
            setDescriptionText(emptyListItemDescription);
        }
        String actionButtonText = emptyListItem.actionButtonText;
        if (!TextUtils.isEmpty(actionButtonText)) {
            setActionButtonText(actionButtonText);
        }

        // Stored visibilities are applied last, overriding the VISIBLE the setters just forced, so
        // an element hidden when the snapshot was taken comes back hidden even if it has content.
        icon.setVisibility(emptyListItem.iconVisibility);
        title.setVisibility(emptyListItem.titleVisibility);
        description.setVisibility(emptyListItem.descriptionVisibility);
        actionButton.setVisibility(emptyListItem.buttonVisibility);
    }

    public EmptyListItem getEmptyListItem() {
        // Texts are read back from the views, so anything never set comes back as whatever the
        // views hold. The argument order follows the EmptyListItem constructor: title,
        // description, icon, then button visibility.
        return new EmptyListItem(
                drawableRes,
                this.title.getText().toString(),
                this.description.getText().toString(),
                this.actionButton.getText().toString(),
                this.title.getVisibility(),
                this.description.getVisibility(),
                this.icon.getVisibility(),
                this.actionButton.getVisibility()
        );
    }

    // setters
    public void setIconDrawableRes(int drawableRes) {
        icon.setVisibility(View.VISIBLE);
        icon.setImageResource(drawableRes);
        this.drawableRes = drawableRes;
    }

    public void setTitleText(String text) {
        title.setText(text);
        title.setVisibility(View.VISIBLE);
    }

    public void setDescriptionText(String description) {
        this.description.setText(description);
        this.description.setVisibility(View.VISIBLE);
    }

    public void setActionButtonText(String actionButtonText) {
        actionButton.setText(actionButtonText);
        actionButton.setVisibility(View.VISIBLE);
    }

    public void setActionButtonOnClickListener(View.OnClickListener onClickListener) {
        actionButton.setOnClickListener(onClickListener);
        // Attaching a listener also shows the button, even without text.
        actionButton.setVisibility(View.VISIBLE);
    }

    // helpers
    public void hideAllElements() {
        // Uses GONE, so hidden elements take up no layout space.
        icon.setVisibility(View.GONE);
        title.setVisibility(View.GONE);
        description.setVisibility(View.GONE);
        actionButton.setVisibility(View.GONE);
    }

    /**
     * Value holder whose visibility fields carry View constants such as VISIBLE or GONE, as read
     * from the views.
     */
    public static class EmptyListItem implements Parcelable {
        public int drawableRes;
        public String title;
        public String description;
        public String actionButtonText;
        public int titleVisibility;
        public int descriptionVisibility;
        public int iconVisibility;
        public int buttonVisibility;

        public EmptyListItem(int drawableRes, String title, String description, String actionButtonText,
                             int titleVisibility, int descriptionVisibility, int iconVisibility, int buttonVisibility) {
            this.drawableRes = drawableRes;
            this.title = title;
            this.description = description;
            this.actionButtonText = actionButtonText;
            this.titleVisibility = titleVisibility;
            this.descriptionVisibility = descriptionVisibility;
            this.iconVisibility = iconVisibility;
            this.buttonVisibility = buttonVisibility;
        }

        @Override
        public int describeContents() {
            // No file descriptors are written, so no content flags are reported.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // The write order must match the read order in the Parcel constructor exactly: one
            // int, three strings, then four ints.
            parcel.writeInt(drawableRes);
            parcel.writeString(title);
            parcel.writeString(description);
            parcel.writeString(actionButtonText);
            parcel.writeInt(titleVisibility);
            parcel.writeInt(descriptionVisibility);
            parcel.writeInt(iconVisibility);
            parcel.writeInt(buttonVisibility);
        }

        /**
         * Reads fields in the order writeToParcel wrote them; changing one side without the other
         * misreads every later field.
         */
        public EmptyListItem(Parcel parcel) {
            drawableRes = parcel.readInt();
            title = parcel.readString();
            description = parcel.readString();
            actionButtonText = parcel.readString();
            titleVisibility = parcel.readInt();
            descriptionVisibility = parcel.readInt();
            iconVisibility = parcel.readInt();
            buttonVisibility = parcel.readInt();
        }

        /**
         * Lets Android rebuild EmptyListItem instances and arrays from a Parcel.
         */
        public static final Creator CREATOR = new Creator() {
            public EmptyListItem createFromParcel(Parcel in) {
                return new EmptyListItem(in);
            }

            public EmptyListItem[] newArray(int size) {
                return new EmptyListItem[size];
            }
        };

        public int getIconDrawableRes() {
            return drawableRes;
        }
    }
}
