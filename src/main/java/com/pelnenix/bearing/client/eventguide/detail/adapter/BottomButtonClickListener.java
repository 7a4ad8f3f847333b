package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.view.View;

class BottomButtonClickListener implements View.OnClickListener {
    final SessionMainSectionDataBinder$8 owner;

    BottomButtonClickListener(SessionMainSectionDataBinder$8 owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // Forwards the tap as button index 0, and does nothing if no callback is registered.
        SessionDetailMainCallback callback = owner.this$0.data.getSessionDetailMainCallback();
        if (callback != null)
        {
            callback.bottomButtonClicked(0);
        }
    }
}
