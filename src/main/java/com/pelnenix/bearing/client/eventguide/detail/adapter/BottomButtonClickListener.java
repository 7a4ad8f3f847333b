/*
 * Click handler that looks up the session detail callback through the owning note button's section
 * data and reports button 0 to it, doing nothing when no callback is set.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.view.View;

class BottomButtonClickListener implements View.OnClickListener {
    final SessionMainSectionDataBinder.NoteButton owner;

    BottomButtonClickListener(SessionMainSectionDataBinder.NoteButton owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        SessionDetailMainCallback callback = owner.section.data.getSessionDetailMainCallback();
        if (callback != null)
        {
            callback.bottomButtonClicked(0);
        }
    }
}
