/*
 * Builds the styled achievement text and shows it in a Snackbar. getSnackbarText makes one
 * spannable line of points, the points label, title and tip. show places that text in a Snackbar
 * with a dismiss action, header colours, up to three lines and the achievement's display time.
 * AchievementCustomToast reuses getSnackbarText for its own view.
 */
package com.pelnenix.bearing.game.widget;

import android.graphics.Typeface;
import android.support.design.widget.Snackbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.game.model.Achievement;

public class AchievementSnackbarBuilder {

    private Achievement achievement;
    /**
     * Holds the last shown snackbar so the dismiss listener can reach it.
     */
    private Snackbar snackbar;

    public AchievementSnackbarBuilder(Achievement achievement) {
        this.achievement = achievement;
    }

    public Snackbar show(final View view) {
        SpannableStringBuilder builder = getSnackbarText(view);

        // The field is assigned from the whole chain; the listener reads it only at click time,
        // when it is already set.
        snackbar = Snackbar.make(view, builder, Snackbar.LENGTH_LONG)
                .setAction(ApplicationDelegate.getContext().getString(R.string.universal_dismiss),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (snackbar != null) {
                                    snackbar.dismiss();
                                }
                            }
                        });
        View snackbarView = snackbar.getView();
        TextView textView = (TextView) snackbarView.findViewById(com.pelnenix.appRlu4oSX2JZ.R.id.snackbar_text);
        // Lets the achievement text wrap to three lines.
        textView.setMaxLines(3);
        snackbarView.setBackgroundColor(view.getResources().getColor(com.pelnenix.appRlu4oSX2JZ.R.color.list_section_header_base));

        // The display time is narrowed to int and set as the duration, replacing LENGTH_LONG
        // before show.
        int length = (int) achievement.getDisplayTime();
        snackbar.setActionTextColor(view.getResources().getColor(com.pelnenix.appRlu4oSX2JZ.R.color.list_section_header_text));
        snackbar.setDuration(length);
        snackbar.show();

        return snackbar;
    }

    /**
     * The view is used only for resources. Points "10", label "points", title "T" and tip "X" give
     * "10 points   T X": the first 9 characters get the header text colour and bold, and the rest
     * from index 9 gets the same colour without bold.
     */
    public SpannableStringBuilder getSnackbarText(final View view) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(achievement.getDisplayPoints());
        builder.append(" ");
        builder.append(ApplicationDelegate.getContext().getString(R.string.points));
        // Exclusive-exclusive spans don't grow when text is appended later, which is why the bold
        // stops where the title part begins.
        builder.setSpan(new ForegroundColorSpan(view.getResources().getColor(com.pelnenix.appRlu4oSX2JZ.R.color.list_section_header_text)), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Marks where the unbolded title and tip part starts.
        int before = builder.length();

        builder.append("   ");
        builder.append(achievement.getTitle());
        builder.append(" ");
        builder.append(achievement.getTip());

        builder.setSpan(new ForegroundColorSpan(view.getResources().getColor(com.pelnenix.appRlu4oSX2JZ.R.color.list_section_header_text)), before, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return builder;
    }
}
