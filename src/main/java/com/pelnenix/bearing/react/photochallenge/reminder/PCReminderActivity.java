/*
 * Hosts the React screen "PhotoChallengeReminder" and carries out the commands its JS side sends
 * through PCReminderReceiver: show the rules, finish, or open the camera. Opening the camera
 * starts an activity for result with request code 100. When that returns OK, the image location is
 * resolved and PCSubmissionActivity is started with the image path plus the "name" and "score"
 * extras this activity was launched with. Permission results are routed to a PermissionManager
 * that is created on first use.
 */
package com.pelnenix.bearing.react.photochallenge.reminder;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pelnenix.bearing.client.util.BitmapTransformer;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.pelnenix.bearing.game.RulesFragment;
import com.pelnenix.bearing.react.ReactActivity;
import com.pelnenix.bearing.react.ReactBroadcastReceiver;
import com.pelnenix.bearing.react.photochallenge.submission.PCSubmissionActivity;
import com.pelnenix.util.CameraHandler;

public class PCReminderActivity extends ReactActivity implements ManagedPermissionActivity {

    /**
     * Created only after super.onCreate has run, so getMessageReceiver returns null before that
     * point.
     */
    private PCReminderReceiver receiver;
    private PermissionManager permissionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        receiver = new PCReminderReceiver(this);
        showUpButton();
    }

    @Override
    protected String getModuleName() {
        return "PhotoChallengeReminder";
    }

    @Override
    protected ReactBroadcastReceiver getMessageReceiver() {
        return receiver;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 matches the one used in launchCamera; any other code or result skips
        // the submission step.
        if(requestCode == 100 && resultCode == RESULT_OK) {
            final Uri imagePath = getImage(resultCode, data);
            final Intent submissionActivityIntent = getSubmissionActivityIntent(imagePath);
            startActivity(submissionActivityIntent);
        }
        // This check is independent of the request code, so a cancelled camera also closes this
        // screen; other result codes leave it open.
        if(resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {
            finish();
        }
    }

    @Override
    public PermissionManager getPermissionManager() {
        // Built on the first call and then kept, so every caller and onRequestPermissionsResult
        // share the same instance.
        if(permissionManager == null) {
            permissionManager = new PermissionManager(this);
        }
        return permissionManager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        getPermissionManager().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void loadRules() {
        RulesFragment.loadRulesPageDetail(this);
    }

    public void launchCamera() {
        CameraHandler.openCamera(
                this,
                new CameraHandler.CameraIntentListener() {
                    @Override
                    public void onIntentResolved(Intent intent) {
                        // When the listener gets null, nothing is started and this screen stays
                        // open.
                        if(intent != null) {
                            startActivityForResult(intent, 100);
                        }
                    }
                }
        );
    }

    private Uri getImage(int resultCode, Intent data) {
        Uri imagePath;
        // A result that carries a data Uri is treated as a gallery pick and turned into a file
        // path; otherwise the result is handed to CameraHandler to produce the Uri.
        if(data != null && data.getData() != null) {
            imagePath = Uri.parse(BitmapTransformer.getPathForGalleryImage(this, data.getData()));
        }
        else {
            imagePath = CameraHandler.handleActivityResult(this, resultCode, data);
        }
        return imagePath;
    }

    private Intent getSubmissionActivityIntent(Uri imagePath) {
        Intent intent = new Intent(PCReminderActivity.this, PCSubmissionActivity.class);
        if(getIntent() != null) {
            intent.putExtra("name", getIntent().getStringExtra("name")); //preserve achievement rule parameter so we can render it in the
            intent.putExtra("score", getIntent().getIntExtra("score", 0)); //submission activity as well
        }
        // Only the path part of the Uri is sent, as a plain string; "score" falls back to 0 when
        // the launching intent lacked it.
        intent.putExtra("image", imagePath.getPath());
        return intent;
    }
}
