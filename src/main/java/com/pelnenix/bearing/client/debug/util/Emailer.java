/*
 * Builds a send intent typed as an RFC 822 email message carrying the given subject and body text,
 * and hands it out unchanged.
 */
package com.pelnenix.bearing.client.debug.util;

import android.content.Intent;

public class Emailer {

	private Intent intent;
	
	public Emailer(String subject, String message) {
		intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, message);
	}
	
	public Intent getIntent() {
		return intent;
	}
}
