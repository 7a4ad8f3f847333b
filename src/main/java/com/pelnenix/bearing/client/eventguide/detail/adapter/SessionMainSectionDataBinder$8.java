package com.pelnenix.bearing.client.eventguide.detail.adapter;

/**
 * The session main section's note button: the section it belongs to, for the note button's
 * {@link BottomButtonClickListener}.
 */
class SessionMainSectionDataBinder$8 {
    final SessionMainSectionDataBinder this$0;

    SessionMainSectionDataBinder$8(SessionMainSectionDataBinder section) {
        this$0 = section;
    }
}
