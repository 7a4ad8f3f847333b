package com.pelnenix.bearing.client.eventguide.click;

import android.view.View;

/**
 * Click listener that submits the photo of the enclosing ClickPhotoSubmissionFragment.
 */
class ClickPhotoSubmissionFragment$1 implements View.OnClickListener {
	
	/** The fragment. */
	final ClickPhotoSubmissionFragment fragment;
	
	/**
	 * Keeps the enclosing fragment so that a click can call back into it; the listener has no
	 * state of its own.
	 */
	ClickPhotoSubmissionFragment$1(ClickPhotoSubmissionFragment fragment) {
		this.fragment = fragment;
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Every click submits again, and nothing here blocks repeated taps.
		fragment.submitPhoto();
	}
}
