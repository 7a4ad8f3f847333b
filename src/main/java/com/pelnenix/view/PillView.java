/*
 * Shows a small pill of text and an optional icon, driven entirely by a PillState value. The
 * static factories in PillState turn an integer code into a chain of resource settings.
 * setPillState then applies them to the child views found at inflation, or hides the whole pill
 * when no text resource is set. setPillState must run after inflation, because before that the
 * child fields are null.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.view.util.DrawableTintingUtil;

/**
 * A View for displaying a small pill with text and an optional icon.
 * The icon, color, and texture for this view is configured with a {@link com.pelnenix.view.PillView.PillState}.
 */
public class PillView extends LinearLayout {
    private TextView pillText;
    private ImageView pillIcon;
    private PillState pillState;

    public PillView(Context context) {
        super(context);
    }

    public PillView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PillView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        pillIcon = (ImageView) findViewById(R.id.pill_icon);
        pillText = (TextView) findViewById(R.id.pill_text);
    }

    /**
     * Keeps the state so getPillState can return it, then applies it. A text id of 0 means nothing
     * to show, so the whole view is set GONE and the other fields are ignored.
     */
    public void setPillState(PillState pillState) {
        this.pillState = pillState;
        if (pillState.pillTextId != 0) {
            setVisibility(View.VISIBLE);
            setBackgroundResource(pillState.pillBackgroundId);
            pillText.setText(pillState.pillTextId);
            pillText.setTextColor(ContextCompat.getColor(getContext(), pillState.pillTextColorId));
            if (pillState.pillIconId != 0) {
                pillIcon.setImageResource(pillState.pillIconId);
                pillIcon.setVisibility(View.VISIBLE);
                // Removes any filter left from an earlier state, since views may be rebound. A
                // state whose tint is 0 then shows the icon in its own colors.
                pillIcon.clearColorFilter();
                if (pillState.pillIconTint != 0) {
                    // When a tint target is set, the icon is filtered with a color matrix built
                    // from the target color and the tint color. Otherwise the tint color is
                    // applied as a plain color filter.
                    if (pillState.pillIconTintTarget != 0) {
                        pillIcon.setColorFilter(new ColorMatrixColorFilter(DrawableTintingUtil
                                .generateColorMatrix(getContext().getResources().getColor(pillState.pillIconTintTarget),
                                getContext().getResources().getColor(pillState.pillIconTint))));
                    } else {
                        pillIcon.setColorFilter(getContext().getResources().getColor(pillState.pillIconTint));
                    }
                }
            } else {
                // An icon id of 0 hides only the icon; the text and background still show.
                pillIcon.setVisibility(View.GONE);
            }
        } else {
            setVisibility(View.GONE);
        }
    }

    public PillState getPillState() {
        return pillState;
    }

    public static class PillState {
        /**
         * Zero is the hidden-pill marker, so a fresh PillState with no textId call leaves the pill
         * GONE.
         */
        private int pillTextId = 0;
        private int pillBackgroundId = R.drawable.bkg_appointment_status_pill;
        private int pillTextColorId = R.color.cc_medium_dark_grey;
        private int pillIconId = 0;
        private int pillIconTint = 0;
        private int pillIconTintTarget = 0;

        /**
         * Each setter returns this so the factories can chain calls; an argument of 0 switches
         * that feature off.
         */
        public PillState textId(int pillTextId) {
            this.pillTextId = pillTextId;
            return this;
        }

        public PillState iconId (int pillIconId) {
            this.pillIconId = pillIconId;
            return this;
        }

        public PillState iconTint (int pillIconTint) {
            this.pillIconTint = pillIconTint;
            return this;
        }

        public PillState iconTintTarget (int pillIconTintTarget) {
            this.pillIconTintTarget = pillIconTintTarget;
            return this;
        }

        public PillState backgroundId(int pillBackgroundId) {
            this.pillBackgroundId = pillBackgroundId;
            return this;
        }

        public PillState textColorId(int pillTextColorId) {
            this.pillTextColorId = pillTextColorId;
            return this;
        }


        /**
         * Codes 1 to 4 each pick a text. Only code 1 adds the alert color and an icon tinted
         * through a tint target. Any other code, such as 0 or 5, returns the default state with
         * textId 0, so setPillState hides the pill.
         */
        public static PillState newInstanceWithSessionCapacity(int capacityStatus) {
            PillState pillState = new PillState();
            switch (capacityStatus) {
                case 1:
                    pillState
                            .textId(com.pelnenix.bearing.R.string.session_capacity_full)
                            .textColorId(R.color.pill_alert_text_color)
                            .iconId(R.drawable.icon_alert)
                            .iconTint(R.color.pill_alert_text_color)
                            .iconTintTarget(R.color.session_capacity_full_icon_tint_target);
                    break;
                case 2:
                    pillState
                            .textId(com.pelnenix.bearing.R.string.session_capacity_spot_reserved);
                    break;
                case 3:
                    pillState
                            .textId(com.pelnenix.bearing.R.string.session_capacity_add_to_reserve);
                    break;
                case 4:
                    pillState
                            .textId(com.pelnenix.bearing.R.string.session_capacity_reservation_pending);
                    break;
            }
            return pillState;
        }

        /**
         * Codes outside 1 to 4 leave textId at 0, which hides the pill. Code 2 shows its icon
         * untinted, because iconTint stays 0; code 3 changes only the background.
         */
        public static PillState newInstanceWithAppointmentStatusHint(int statusHint) {
            PillState pillState = new PillState();
            switch (statusHint) {
                case 1:
                    pillState
                            .textId(com.pelnenix.bearing.R.string.appointment_status_host);
                    break;
                case 2:
                    pillState
                            .textId(com.pelnenix.bearing.R.string.appointment_status_all_invitees_declined)
                            .iconId(R.drawable.icon_declined)
                            .textColorId(R.color.pill_alert_text_color);
                    break;
                case 3:
                    pillState
                            .textId(com.pelnenix.bearing.R.string.appointment_status_invitation_pending)
                            .backgroundId(R.drawable.bkg_pending_pill);
                    break;
                case 4:
                    pillState
                            .textId(com.pelnenix.bearing.R.string.appointment_status_invitation_accepted)
                            .iconId(R.drawable.icon_accepted);
                    break;
            }
            return pillState;
        }
    }
}
