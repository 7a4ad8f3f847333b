/*
 * Checked exception carrying a status code, 202 when none is given. Its title and message are
 * localized strings read through the application context. A 404 selects the removed title and the
 * can't-post message; any other code gets a generic title and an empty message.
 */
package com.pelnenix.exception;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;

public class CommentServerException extends Exception {

    private int statusCode;

    public CommentServerException() {
        super();
        statusCode = 202;
    }

    public CommentServerException(int statusCode) {
        super();
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getTitle() {
        return (statusCode == 404) ? ApplicationDelegate.getContext().getString(R.string.activity_feed_comments_error_dialog_removed) : ApplicationDelegate.getContext().getString(R.string.universal_error_not_found);
    }

    @Override
    public String getMessage() {
        return (statusCode == 404) ? ApplicationDelegate.getContext().getString(R.string.activity_feed_comments_error_dialog_cant_post) : "";
    }
}
