/*
 * NXLink subtype that adds no state or behaviour; its type alone marks a link invalid for
 * instanceof checks.
 */
package com.pelnenix.bearing.client.util;

public class InvalidLink extends NXLink {
    public InvalidLink(String originalText, String url, String displayText, OnClickListener previousClickListener) {
        super(originalText, url, displayText, previousClickListener);
    }
}
