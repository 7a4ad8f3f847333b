/*
 * Turns TextWatcher's change callbacks into a single call that receives the field's full new text
 * as a String.
 */
package com.pelnenix.bearing.client.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher that hands each change on as the whole new text; the before and after callbacks do
 * nothing.
 */
public abstract class SimpleTextWatcher implements TextWatcher {

    /**
     * @param text the field's text after the change
     */
    public abstract void onTextChanged(String text);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // A null sequence becomes an empty string, so subclasses never get null.
        onTextChanged(s == null ? "" : s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
