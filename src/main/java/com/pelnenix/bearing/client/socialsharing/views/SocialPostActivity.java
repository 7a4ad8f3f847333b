package com.pelnenix.bearing.client.socialsharing.views;

import android.annotation.TargetApi;
import android.databinding.DataBindingUtil;
import android.os.Build;
import android.os.Bundle;
import android.widget.EditText;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.socialsharing.callbacks.SocialPostCallback;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler;
import com.pelnenix.bearing.client.util.SimpleTextWatcher;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.pelnenix.bearing.databinding.SocialPostActivityBinding;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.util.analytics.TrackedParameterType;

/**
 * The Activity for creating a new post on the Social Feed.
 */
public class SocialPostActivity
        extends BaseToolbarActivity
        implements SocialPostPhotoFragment.StateListener, ManagedPermissionActivity {

    private PermissionManager permissionsManager;
    private SocialPostActivityViewModel viewModel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model must exist before data binding, because initDataBinding hands it to the
        // binding.
        initViewModel();
        initDataBinding();
        initToolbar();
        // The watcher is added after binding, so the bound layout's EditText is the view found
        // here.
        initEditText();
    }

    /**
     * Ensures the EditText has a text watcher which modifies the view model text on each change.
     */
    private void initEditText() {
        EditText input = (EditText) findViewById(R.id.social_post_edit_box);

        input.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(String text) {
                viewModel.setText(text);
            }
        });
    }

    /**
     * Sets up Action Bar toolbar and uses the correct string resource for the title.
     */
    private void initToolbar() {
        initActionBar();
        // The title comes from the library's R class, not the app's own R class.
        setTitle(com.pelnenix.bearing.R.string.universal_post);
        showCancelButton();
    }

    /**
     * Sets the Activitie's ViewModel and Binding Handlers for use in xml.
     */
    private void initDataBinding() {
        SocialPostActivityBinding binding = DataBindingUtil.setContentView(this, R.layout.social_post_activity);
        binding.setHandlers(this);
        binding.setViewModel(viewModel);
    }

    /**
     * Since we bind the content view manually, then pass in -1 so we don't call setContentView again.
     */
    @Override
    protected int specifyContentViewId() {
        // Returning -1 stops the base class from calling setContentView again after
        // DataBindingUtil.setContentView has already set it.
        return -1;
    }

    /**
     * Returns a PermissionManager object, creating one if necessary. Any activity which needs to
     * make permission requests should use this method.
     */
    @Override
    public PermissionManager getPermissionManager() {
        // The manager is created on first use, so permission results that arrive early still have
        // a manager to go to.
        if(permissionsManager == null) {
            permissionsManager = new PermissionManager(this);
        }
        return this.permissionsManager;
    }


    /**
     * Callback for handling permission request results. Simply passes result to the permissionManager
     * @param requestCode  The unique identifier assigned when the permission was requested.
     * @param permissions  an array of the permissions requested.  Will be empty if the user canceled
     *                     the permissions dialog.
     * @param grantResults The results for each permission.  Will be empty if user canceled dialog.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        getPermissionManager().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Handles updates to the fragment containing the photo, Ensures the ViewModel contains the
     * current photo data, in order to enforce the activity's button behaviors.
     * @param photoState The photo UI status
     */
    @Override
    public void onStateChanged(SocialPostPhotoFragmentViewModel photoState) {
        viewModel.setFragmentViewModel(photoState);
    }

    /**
     * Handler which is bound to the xml button for posting.
     */
    public void onShareButtonClicked() {
        String metricsContext = getIntent().getStringExtra(TrackedParameterType.ACTION_CONTEXT.toString());
        // The share is started and the activity finishes at once; the result is reported through
        // SocialPostCallback, not on this screen.
        share(metricsContext);
        finish();
    }

    /**
     * Posts the shared item built from the ViewModel.
     */
    private void share(String metricsContext) {
        // This assumes the photo fragment has already reported its state; getFragmentViewModel is
        // null until onStateChanged has run.
        SocialPostCallback commentCallback = new SocialPostCallback(viewModel.getFragmentViewModel().hasPhoto());
        SocialSharingHandler socialSharingHandler = new SocialSharingHandler();
        socialSharingHandler.share(viewModel.getSharedItem(), commentCallback, metricsContext);
    }

    /**
     * Gets the event hashtags for pre-filling the text box and sets them in the ViewModel.
     * Also takes the entity tablename and oid from the intent, for associating with the new share.
     */
    private void initViewModel() {
        String hashtags = EventSetting.settingValueForName("hashtags");
        viewModel = new SocialPostActivityViewModel(
                getString(com.pelnenix.bearing.R.string.universal_characters_remaining),
                getResources().getInteger(R.integer.social_sharing_comment_char_limit));

        // Pre-filled hashtags count against the character limit from the start, and a null setting
        // counts as no text.
        viewModel.setText(hashtags);
        viewModel.setEntityTableName(getIntent().getStringExtra("entity_table_name"));
        viewModel.setEntityOid(getIntent().getStringExtra("entity_oid"));
    }
}
