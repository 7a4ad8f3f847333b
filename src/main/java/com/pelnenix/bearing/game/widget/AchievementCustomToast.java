/*
 * Toast that shows an achievement's points, title and tip for roughly the achievement's display
 * time. Its view is inflated from a layout and filled with the text AchievementSnackbarBuilder
 * builds. It is anchored to the bottom and stretched full width on phones. showForDuration shows
 * it and then re-shows it every 500 ms from a countdown timer.
 */
package com.pelnenix.bearing.game.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.game.model.Achievement;

public class AchievementCustomToast extends Toast {

    private Achievement achievement;
    private CountDownTimer timer;

    public AchievementCustomToast(Achievement achievement) {
        // Built on the application context rather than an activity's.
        super(ApplicationDelegate.getContext());
        this.achievement = achievement;
        initView();
    }

    private void initView() {
        Context context = ApplicationDelegate.getContext();
        TextView textView = (TextView) LayoutInflater.from(context).inflate(R.layout.achievement_toast_layout, null, false);
        populate(textView);
        // Tablets keep the view's own width; phones fill the screen width.
        if (ApplicationDelegate.isTablet()) {
            setGravity(Gravity.BOTTOM, 0, 0);
        } else {
            setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
        }
        setView(textView);
    }

    public Toast showForDuration() {
        long time = achievement.getDisplayTime();
        show();
        // The countdown length is the display time minus 2000 ms, but at least 500. For example,
        // 5000 gives 3000 ms with a tick about every 500 ms, while 2000 or less gives 500 ms. Each
        // tick calls show() again to keep the toast up.
        timer = new CountDownTimer(Math.max(time - 2000, 500), 500) {
            public void onTick(long millisUntilFinished) {
                AchievementCustomToast.this.show();
            }

            public void onFinish() {
                // Inside the anonymous timer, cancel() names the timer's own method, not the
                // toast's.
                cancel();
            }
        }.start();
        return this;
    }

    /**
     * Stops the timer before the toast so no tick shows it again. timer is only assigned in
     * showForDuration, which must have run first.
     */
    @Override
    public void cancel() {
        timer.cancel();
        super.cancel();
    }

    /**
     * The TextView is passed to the builder only for resource lookups.
     */
    private void populate(TextView textView) {
        AchievementSnackbarBuilder builder = new AchievementSnackbarBuilder(achievement);
        textView.setText(builder.getSnackbarText(textView));
    }

}
