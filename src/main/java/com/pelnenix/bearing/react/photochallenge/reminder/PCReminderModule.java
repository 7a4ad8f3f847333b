/*
 * Bridge module exposed to JS as "PhotoChallengeModule". Each @ReactMethod only broadcasts an
 * intent carrying one of PCReminderReceiver's actions, and the receiver bound to
 * PCReminderActivity does the work. Static helpers build a hidden category and achievement rule.
 * Another helper wires a title view to open the reminder screen when the "photo_challenge" feature
 * is on and the view's text matches that rule's name.
 */
package com.pelnenix.bearing.react.photochallenge.reminder;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.game.model.AchievementRule;
import com.pelnenix.bearing.game.model.Category;
import com.pelnenix.bearing.react.ReactModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import java.util.ArrayList;

public class PCReminderModule extends ReactModule {
    public static final String NAME = "PhotoChallengeModule";

    public PCReminderModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void loadRules() {
        // The filter string given to the constructor is the intent's action only until setAction
        // replaces it, so the broadcast goes out with action ACTION_LOAD_RULES; finish and
        // launchCamera follow the same pattern.
        sendBroadcast(new Intent(PCReminderReceiver.INTENT_FILTER) {{
                          this.setAction(PCReminderReceiver.ACTION_LOAD_RULES);
                      }}
        );
    }

    @ReactMethod
    public void finish(){
        sendBroadcast(new Intent(PCReminderReceiver.INTENT_FILTER) {{
            this.setAction(PCReminderReceiver.ACTION_FINISH);
        }}
        );
    }

    @ReactMethod
    public void launchCamera(){
        sendBroadcast(new Intent(PCReminderReceiver.INTENT_FILTER) {{
            this.setAction(PCReminderReceiver.ACTION_LAUNCH_CAMERA);
        }}
        );
    }

    public static Category getEasterEggCategory() {
        return new Category("999", "Photo Challenge", 3);
    }

    public static void setupEasterEggEntry(final TextView title) {
        // The feature flag is checked first. The listener is attached only if the title's text at
        // this moment equals the name from getEasterEggRule, and later text changes are not
        // rechecked.
        final boolean shouldSetEntry = ApplicationSettings.isFeatureEnabled("photo_challenge") && title.getText().equals(getEasterEggRule().getName());

        if (shouldSetEntry) {
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Context context = title.getContext();

                    // Prompt the user to take a photo by launching PCReminderActivity.
                    final Intent intent = new Intent(context, PCReminderActivity.class);
                    // PCReminderActivity reads these extras back and copies them onto the
                    // submission intent.
                    intent.putExtra("name", "Take a photo!");
                    intent.putExtra("score", 8);
                    context.startActivity(intent);
                }
            });
        }
    }

    public static ArrayList<AchievementRule> getEasterEggAchievementRule() {
        // Each call returns a new single-element list.
        ArrayList<AchievementRule> list = new ArrayList<AchievementRule>() {{
            add(getEasterEggRule());
        }};

        return list;
    }

    private static AchievementRule getEasterEggRule() {
        // A new rule is built on every call; setupEasterEggEntry uses only its name.
        AchievementRule firstInstallRule = new AchievementRule() {{
            setName("Take a photo!");
            setPoints(5);
            setProgress(3);
            setTimes(7);
        }};

        return firstInstallRule;
    }
}
