package com.pelnenix.bearing.client.socialsharing.views;

import android.databinding.BaseObservable;
import android.databinding.Bindable;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.SocialNetwork;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialNetworkSelectionHandler;
import com.pelnenix.bearing.client.socialsharing.models.SharedItem;

/**
 * The View Model for the {@link SocialPostActivity}.
 */
public class SocialPostActivityViewModel extends BaseObservable {

    private String text;
    private SocialPostPhotoFragmentViewModel fragmentViewModel;
    private String charCountTextFormat;
    private int charCountLimit;
    private String entityTableName;
    private String entityOid;

    public SocialPostActivityViewModel(String charCountTextFormat, int charCountLimit) {
        this.charCountTextFormat = charCountTextFormat;
        this.charCountLimit = charCountLimit;
    }

    /**
     * Creates a {@link SharedItem} from the fragment ViewModel's photo and description
     * @return The SharedItem
     */
    public SharedItem getSharedItem() {
        SharedItem shareItem;

        final SocialNetworkSelectionHandler socialNetworkSelectionHandler = new SocialNetworkSelectionHandler();
        // Every post goes only to the COMPASS network, with its name upper-cased using the server
        // locale.
        socialNetworkSelectionHandler.addNetwork(SocialNetwork.COMPASS.name().toUpperCase(ApplicationDelegate.SERVER_LOCALE));

        // A photo makes this a PHOTO share; otherwise it is an ENTITY share tied to the table and
        // oid given in the intent.
        if(hasPhoto()) {
            shareItem = SharedItem.build(CompassItem.ShareType.PHOTO);
            shareItem.setImagePath(getPhotoUri());
            shareItem.setImageThumbnail(getThumbnail());
        } else {
            shareItem = SharedItem.build(CompassItem.ShareType.ENTITY);
        }
        shareItem.setSocialNetworkSelection(socialNetworkSelectionHandler);
        shareItem.setMessage(getText());
        shareItem.setEntityTableName(entityTableName);
        shareItem.setEntityOid(entityOid);
        return shareItem;
    }

    public void setFragmentViewModel(SocialPostPhotoFragmentViewModel fragmentViewModel) {
        this.fragmentViewModel = fragmentViewModel;
        // A photo change can enable or disable submit, so the button properties are refreshed.
        notifySubmitButtonChanged();
    }

    public SocialPostPhotoFragmentViewModel getFragmentViewModel() {
        return fragmentViewModel;
    }

    @Bindable
    public String getText() {
        return text;
    }

    /**
     * Sets the share item text, ensuring that the UI behavior is updated as well.
     * @param text The item text.
     */
    public void setText(String text) {
        this.text = text;
        notifyCharCountChanged();
        notifySubmitButtonChanged();
    }

    public void setEntityTableName(String entityTableName) {
        this.entityTableName = entityTableName;
    }

    public void setEntityOid(String entityOid) {
        this.entityOid = entityOid;
    }

    /**
     * Gets the charectar count display text for the activity, using a resource-defined format string.
     * @return The number of characters remaining
     */
    @Bindable
    public String getCharCountText() {
        // The format string must take one integer. For example, a limit of 140 with 150 typed
        // characters shows -10.
        return String.format(charCountTextFormat, getCharCount());
    }

    /**
     * Gets the color for the character count, depending on whether the limit is exceeded.
     * @return The id of the color to use
     */
    @Bindable
    public int getCharCountTextColor() {
        // Exactly at the limit still counts as valid and shows grey; only a negative count shows
        // red.
        return getCharCount() >= 0 ? R.color.cc_medium_dark_grey : R.color.cc_error_red;
    }

    /**
     * Determine from the text and photo data if the submit button should be enabled.
     * Requires that the text be below its limit and that there exists and either text or a photo.
     * @return True if the button should be enabled
     */
    @Bindable
    public boolean isSubmitButtonEnabled() {
        // For example, an empty text with a photo is enabled, while 141 characters over a limit of
        // 140 is disabled even with a photo.
        boolean hasContent = hasText() || hasPhoto();
        return hasContent && !textExceedsLimit();
    }

    /**
     * Assigns the button background color based on enabled state
     * @return The id of the color use
     */
    @Bindable
    public int getSubmitButtonBackgroundColor() {
        return isSubmitButtonEnabled()
                ? R.color.list_section_header_base
                : R.color.session_detail_checkin_disabled;
    }

    /**
     * Assigns the color for the button text color based on enabled state
     * @return The id of the color use
     */
    @Bindable
    public int getSubmitButtonTextColor() {
        return isSubmitButtonEnabled()
                ? R.color.list_section_header_text
                : R.color.session_detail_checked_in_text;
    }

    /**
     * Gets the photo uri from the Photo UI fragment associated with this activity
     * @return The photi URI
     */
    private Uri getPhotoUri() {
        return fragmentViewModel.getUri();
    }

    /**
     * Gets the thumbnail from the Photo UI fragment associated with this activity
     * @return The thumbnail
     */
    private Bitmap getThumbnail() {
        return fragmentViewModel.getThumbnail();
    }

    /**
     * Evaluates the fragment to determine if there is a photo to submit
     * This is true if the activity has an associated fragment ViewModel with a non-null URI
     * @return True if there is a photo to be posted
     */
    private boolean hasPhoto() {
        return fragmentViewModel != null && fragmentViewModel.getUri() != null;
    }

    /**
     * Determines if the activity has text
     * @return True if the text is not empty
     */
    private boolean hasText() {
        return !TextUtils.isEmpty(text);
    }

    /**
     * Get the number of characters remaining for the post message
     * @return Number of characters that may be typed before exceeding character limit.
     * The value may be negative.
     */
    private int getCharCount() {
        int length = text != null ? text.length() : 0;
        return charCountLimit - length;
    }

    /**
     * Tests whether the current text exceeds the limit
     * @return True if character limit is exceeded.
     */
    private boolean textExceedsLimit() {
        return getCharCount() < 0;
    }

    /**
     * Notify bound UI that the char count needs to be updated.
     */
    private void notifyCharCountChanged() {
        // These numbers are generated binding ids for the char-count properties, so they must
        // match the generated BR constants.
        notifyPropertyChanged(2);
        notifyPropertyChanged(3);
    }

    /**
     * Notify bound UI elements that the button needs to be updated
     */
    private void notifySubmitButtonChanged() {
        // These are binding ids for the enabled state, background and text color of the button,
        // and they must match the generated BR constants.
        notifyPropertyChanged(20);
        notifyPropertyChanged(21);
        notifyPropertyChanged(22);
    }
}
