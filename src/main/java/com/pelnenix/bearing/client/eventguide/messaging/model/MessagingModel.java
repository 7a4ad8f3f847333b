package com.pelnenix.bearing.client.eventguide.messaging.model;

import com.pelnenix.bearing.client.global.model.list.Model;

import java.util.List;

public class MessagingModel extends Model<List<Message>> {

    private static final String TAG = MessagingModel.class.getSimpleName();

    private List<Message> messages;

    private MessageHistory history;

    /**
     * Once a history is set, a replacement whose start and end tokens are both 0 is ignored. The
     * first history is always accepted, and null can clear it.
     */
    public void setHistory(MessageHistory history) {
        if (history != null && this.history != null) {
            //New history with a zeroed start token, ignore
            if (history.getStartToken().getValue() == 0 &&
                    history.getEndToken().getValue() == 0)
                return;
        }

        this.history = history;
    }

    private void loadFromHistory() {
        if (history != null) {
            messages = history.getMessages();
        }
    }

    public int getCount() {
        return (messages == null) ? 0 : messages.size();
    }

    /**
     * Only the last message is compared, so an earlier repeat is not caught.
     */
    private boolean isDuplicate(Message message) {
        if (getCount() > 0) {
            Message previousMessage = messages.get(getCount() - 1);
            if (previousMessage != null && previousMessage.equals(message))
                return true;
        }

        return false;
    }

    /**
     * Adds to both the history and the cached list so they stay in step. Returns false until
     * loadWithMore has loaded messages, and also for a null message or a repeat of the last one.
     */
    public boolean add(Message message) {
        if (messages != null && history != null && message != null) {
            if (!isDuplicate(message)) {
                history.add(message);
                messages.add(message);

                return true;
            }
        }
        return false;
    }

    /**
     * Adds an arriving message; when createHistory is set and no history is loaded yet, an empty
     * history of the channel is loaded first so the message is kept.
     */
    public boolean appendMessage(String channel, Message message, boolean createHistory) {
        if (createHistory && history == null) {
            setHistory(MessageHistory.emptyHistory(channel));
            loadWithMore(false);
        }
        return add(message);
    }

    public Message getItem(int index) {
        return (messages == null) ? null : messages.get(index);
    }

    /**
     * loadAll is not used. Every call reloads the full list from the history.
     */
    public void loadWithMore(boolean loadAll) {
        if (!isLoading()) {
            setState(ModelState.loading);

            // We should always have all the messages on hand. No need to load more.
            loadFromHistory();

            setState(ModelState.loaded);
        }
    }

    public boolean isEmpty() {
        return this.messages == null || messages.size() == 0;
    }

    public MessageHistory getHistory() {
        return history;
    }
}
