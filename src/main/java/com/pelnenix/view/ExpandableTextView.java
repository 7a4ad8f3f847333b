/*
 * Stacks a text view above a toggle view. The collapsed flag lives in the ExpandableText passed
 * in, and showState maps that flag to the line limit and the toggle label. A click flips the flag
 * and redraws, so a list that rebinds the same ExpandableText keeps its state.
 */
package com.pelnenix.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.ExpandableText;
import com.pelnenix.bearing.client.util.NXLinkify;

/**
 * A long text shown collapsed to a few lines, with a toggle that shows it all or collapses it
 * again; the state stays with its {@link ExpandableText}.
 */
public class ExpandableTextView extends LinearLayout {
    /**
     * The line count shown while collapsed; when expanded, the limit is Integer.MAX_VALUE.
     */
    private static final int COLLAPSED_LINES = 4;

    private final TextView textView;
    private final TextView toggle;
    private ExpandableText data;

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        textView = new TextView(context);
        toggle = new TextView(context);
        // The padding is in pixels: 8 above the toggle and none on the other sides.
        toggle.setPadding(0, 8, 0, 0);
        addView(textView);
        addView(toggle);
        toggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // No data is set before setExpandableData, so until then a click does nothing.
                if (data != null) {
                    data.setIsCollapsed(!data.isCollapsed());
                    showState();
                }
            }
        });
    }

    public TextView getTextView() {
        return textView;
    }

    /**
     * data must not be null, because its text and state are read at once. Null or empty text is
     * passed on as "".
     */
    public void setExpandableData(ExpandableText data) {
        this.data = data;
        NXLinkify.setDescription(TextUtils.isEmpty(data.getText()) ? "" : data.getText(), textView, getContext());
        showState();
    }

    private void showState() {
        textView.setMaxLines(data.isCollapsed() ? COLLAPSED_LINES : Integer.MAX_VALUE);
        toggle.setText(data.isCollapsed() ? R.string.expandable_text_more : R.string.expandable_text_less);
    }
}
