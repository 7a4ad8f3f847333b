/*
 * A clickable span that carries one link from formatted text: its original HTML, its URL and its
 * visible text. It hands itself to the listener on a click, so the receiver can read all three
 * values.
 */
package com.pelnenix.bearing.client.util;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A link found in formatted text ({@link NXLinkify}): the anchor's original HTML, its URL and the
 * text shown for it; a click goes to the listener.
 */
public class NXLink extends ClickableSpan {
    private final String originalText;
    private final String url;
    private final String displayText;
    /**
     * May be null; a click then does nothing.
     */
    private final OnClickListener listener;

    public NXLink(String originalText, String url, String displayText, OnClickListener listener) {
        this.originalText = originalText;
        this.url = url;
        this.displayText = displayText;
        this.listener = listener;
    }

    public String getOriginalText() {
        return originalText;
    }

    public String getUrl() {
        return url;
    }

    public String getDisplayText() {
        return displayText;
    }

    @Override
    public void onClick(View widget) {
        if (listener != null) {
            // Passes the span itself rather than the view, so the listener sees the link's data.
            listener.onClick(this);
        }
    }

    public interface OnClickListener {
        void onClick(NXLink link);
    }
}
