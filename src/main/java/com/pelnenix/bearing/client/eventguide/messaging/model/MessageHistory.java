/*
 * Holds one channel's message history as a JSON string laid out as
 * [[messages...],startToken,endToken]. The history can be built from a PubNub history result, a
 * raw string or an empty template, and is stored encrypted in a file named after the channel.
 * Every change to the string goes through setHistory, which re-reads the two tokens. getMessages
 * turns the inner array into Message objects, skipping those the shared delayedMessages holds back
 * and counting the rest per receiver. Writing and reading use a cipher from SecureKey whose key
 * name joins the other user's oid, the current user's oid and the selected event oid, so read must
 * pass the same other-user oid as the write it expects to find. merge combines a local and a
 * fetched history into one.
 */
package com.pelnenix.bearing.client.eventguide.messaging.model;

import android.os.Environment;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.SecureKey;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;
import com.google.common.io.CharStreams;
import com.google.gson.JsonElement;
import com.pubnub.api.models.consumer.history.PNHistoryItemResult;
import com.pubnub.api.models.consumer.history.PNHistoryResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageHistory extends SecureKey {

    private static final String TAG = MessageHistory.class.getSimpleName();

    /**
     * Shared by every instance; getMessages locks on it while asking whether a message is held
     * back.
     */
    public static DelayedMessages delayedMessages = new DelayedMessages();

    private String channel;

    /**
     * Raw JSON text; null until set, and only a string that passes isValid yields messages or
     * tokens.
     */
    private String history;

    /**
     * Maps a receiver oid to its number of listed messages; null until getMessages runs, which
     * rebuilds it on each call.
     */
    private Map<String, Integer> messageCounts;
    private TimeToken startToken, endToken;

    public MessageHistory(String channel) {
        setChannel(channel);
    }

    public MessageHistory(String channel, String history) {
        setChannel(channel);
        setHistory(history);
    }

    /**
     * Only entries that are JSON objects are kept; entries of any other kind are dropped here
     * without a log.
     */
    public MessageHistory(String channel, PNHistoryResult messages) {
        List<PNHistoryItemResult> history = messages.getMessages();
        Long startToken = messages.getStartTimetoken(), endToken = messages.getEndTimetoken();

        JSONArray messageHistory = new JSONArray();
        JSONArray rawMessages = new JSONArray();
        for (int i = 0; i < history.size(); i ++) {
            JsonElement message = history.get(i).getEntry();
            if (message.isJsonObject()) {
                JSONObject to = null;
                try {
                    to = new JSONObject(message.toString());

                } catch (JSONException e) {
                    CCLogger.warn(TAG, "MessageHistory", "Unable to parse entry - " + messageHistory + " - " + e.getMessage());
                }

                rawMessages.put(to);
            }
        }

        // The tokens are appended after the message array, giving the three-element layout that
        // isValid checks and parseTimeTokens reads.
        messageHistory.put(rawMessages);
        messageHistory.put(startToken); messageHistory.put(endToken);

        setChannel(channel);
        setHistory(messageHistory.toString());
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getChannel() {
        return channel;
    }

    /**
     * Keeps the start and end tokens in step with the string; an invalid string leaves the
     * previous tokens in place.
     */
    public void setHistory(String history) {
        this.history = history;
        parseTimeTokens();
    }

    public String getHistory() {
        return this.history;
    }

    public boolean isValid() {
        // Requires the message array first and then two runs of decimal digits, e.g.
        // "[[{...}],100,200]" passes while "[[],-1,5]" or a missing end token fails.
        return history != null && history.matches("\\[\\[.*\\],(\\d)+,(\\d)+\\]");
    }

    private void parseTimeTokens() {
        if (!isValid()) {
            CCLogger.warn(TAG, "parseTimeTokens", "Unable to parse time tokens - " +
                    "history is not properly formatted - " + history);

        } else {
            JSONArray historyArray = null;
            try {
                historyArray = new JSONArray(history);

                long startToken = historyArray.getLong(1);
                this.startToken = new TimeToken(startToken);

                long endToken = historyArray.getLong(2);
                this.endToken = new TimeToken(endToken);

            } catch (JSONException e) {
                CCLogger.warn(TAG, "parseTimeTokens", "Unable to parse time tokens from " +
                        "history - " + history + " - " + e.getMessage());
            }
        }
    }

    public List<Message> getMessages() {
        // The map is reset before the validity check, so an invalid history leaves an empty count
        // map rather than counts from an earlier call.
        messageCounts = new HashMap<>();
        List<Message> messages = new ArrayList<>();
        if (!isValid()) {
            CCLogger.warn(TAG, "getMessages", "Unable to get messages for channel " +
                    "- history is not properly formatted - " + history);

        } else {
            try {
                for (Message message : getAllMessages()) {
                    synchronized (delayedMessages) {
                        //Messages held back by delayedMessages are neither listed nor counted
                        if (!delayedMessages.delay(message)) {
                            Integer receivedMessages = messageCounts.get(message.getReceiverOid());
                            if (receivedMessages == null)
                                receivedMessages = 0;
                            // Example: three messages to oid A and one to oid B, none delayed,
                            // leave {A=3, B=1}.
                            messageCounts.put(message.getReceiverOid(), ++receivedMessages);
                            messages.add(message);
                        }
                    }
                }
            } catch (JSONException e) {
                CCLogger.error(TAG, "getMessages", "Unable to get messages from history - " + history +
                        " - could not parse json", e);
            }
        }

        return messages;
    }

    private List<Message> getAllMessages() {
        // Unlike getMessages, messages held back by delayedMessages are kept here.
        List<Message> messages = new ArrayList<>();
        try {
            JSONArray rawMessages = new JSONArray(history).getJSONArray(0);
            for (int i = 0; i < rawMessages.length(); i ++) {
                Object rawMessage = rawMessages.get(i);
                if (rawMessage instanceof JSONObject) {
                    JSONObject json = (JSONObject) rawMessage;
                    // An object that carries a nameValuePairs member is replaced by that inner
                    // object before a Message is built from it; other entries, such as nulls or
                    // strings, are logged and skipped.
                    if (json.has("nameValuePairs")) {
                        json = json.getJSONObject("nameValuePairs");
                    }
                    messages.add(new Message(channel, json));
                } else {
                    CCLogger.warn(TAG, "getAllMessages", "Unable to process message = " + rawMessage);
                }
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "getAllMessages", "Unable to get messages from history - " + history +
                    " - could not parse json", e);
        }
        return messages;
    }

    /**
     * Removes the row for keyName from the key table named by getTableName; single quotes in the
     * name are doubled so the name stays inside the SQL string literal.
     */
    private void deleteKey(String keyName) {
        if (storageManager == null)
            storageManager = StorageManager.getInstance();

        DatabaseQueryHelper database = storageManager.getDatabaseQueryHelper();
        String sql = "DELETE FROM " + getTableName() + " WHERE key_name = '" + keyName.replace("'", "''") + "'";
        database.execSQL(sql);
    }

    // SecureKey Methods
    protected String getTableName() {
        // Key table used by the SecureKey methods for this class's cipher keys.
        return "message_history";
    }

    private String getFilePath() {
        // One file per channel at the external storage root, whichever other user the key belongs
        // to.
        return Environment.getExternalStorageDirectory() + File.separator + channel;
    }

    /**
     * With no cipher nothing is written and only a warning is logged; otherwise the old file is
     * removed and the UTF-8 bytes of the current history are encrypted into a new one.
     */
    public void write(String otherUserOid) throws IOException, NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidKeyException {

        Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, getKeyName(otherUserOid));
        if (cipher == null) {
            CCLogger.warn(TAG, "write", "Unable to write history due to invalid cipher.");

        } else {
            String filePath = getFilePath();
            File historyFile = new File(filePath);
            if (historyFile.exists()) {
                historyFile.delete();
            }

            CipherOutputStream cos = new CipherOutputStream(new FileOutputStream(filePath), cipher);
            cos.write(getHistory().getBytes("UTF-8"));
            cos.flush();
            // Closing the CipherOutputStream finishes the cipher, so the final block is only
            // written once close runs.
            cos.close();
        }
    }

    private String getKeyName(String otherUserOid) {
        // For example, other oid "a1", own oid "b2" and event "e3" give "a1b2e3"; swapping the two
        // users gives a different name and so a different key.
        return otherUserOid + User.getInstance().getOid() + Event.getSelectedEventOid();
    }

    /**
     * Returns true once decrypted text has been passed to setHistory, even if that text then fails
     * isValid; returns false when no file exists or reading fails.
     */
    public boolean read(String otherUserOid) throws IOException, NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidKeyException {

        String keyName = getKeyName(otherUserOid);
        Cipher cipher = getCipher(Cipher.DECRYPT_MODE, getKeyName(otherUserOid));

        String filePath = getFilePath();
        CipherInputStream cin = null;
        boolean success = false;

        try {
            cin = new CipherInputStream(new FileInputStream(filePath), cipher);

            String plainText = CharStreams.toString(new InputStreamReader(cin, "UTF-8"));
            setHistory(plainText);
            success = true;

        } catch(FileNotFoundException e) {
            //Squelch FileNotFoundException, it just means there is no stored messages for the specified
            //conversation.

        } catch (IOException e) {
            //History could not be read.  Delete both file and db record
            CCLogger.warn(TAG, "read", "Unable to read history for " + keyName + ", " +
                    "cleaning up history file and db - " + e.getMessage());
            // After any read failure other than a missing file, both the file and its key row are
            // removed, so a later read finds no file and returns false.
            cleanUp(filePath, keyName);

        } finally {
            if (cin != null) {
                cin.close();
            }
        }

        return success;
    }

    private void cleanUp(String filePath, String keyName) {
        File historyFile = new File(filePath);
        if (historyFile.exists()) {
            historyFile.delete();
        }

        deleteKey(keyName);
    }

    public TimeToken getStartToken() {
        return startToken;
    }

    public TimeToken getEndToken() {
        return endToken;
    }

    /**
     * Goes through getMessages, so a message held back by delayedMessages is reported as absent,
     * and the counts are rebuilt as a side effect.
     */
    public boolean contains(Message message) {
        List<Message> messages = getMessages();
        return messages.contains(message);
    }

    /**
     * Does nothing on an invalid history. Otherwise it appends the message to the inner array,
     * keeps the start token, sets the end token to the message's send date in token units, and
     * stores the new string through setHistory, which re-reads both tokens. Each call parses the
     * whole history string again.
     */
    public void add(Message message) {
        if (isValid()) {
            try {
                JSONArray jsonArray = new JSONArray(history);

                JSONArray newJsonArray = new JSONArray();
                JSONArray newInnerArray = jsonArray.getJSONArray(0);
                newInnerArray.put(message);
                newJsonArray.put(newInnerArray); newJsonArray.put(jsonArray.getLong(1));

                long sendDate = message.getSendDate();
                // Example: a send date of 1,700,000,000,000 ms becomes an end token of
                // 17,000,000,000,000,000.
                newJsonArray.put(new TimeToken(sendDate).convertFromSystemTime());
                setHistory(newJsonArray.toString());

            } catch (JSONException e) {
                CCLogger.error(TAG, "add", "Unable to add message = " + message
                        + " to history = " + history, e);
            }
        }
    }

    /**
     * The count comes from the map that getMessages rebuilds; the result is null when no listed
     * message was received by userOid.
     */
    public Integer getReceivedMessagesCount(String userOid) {
        getMessages();
        Integer receivedMessages = messageCounts.get(userOid);
        if (receivedMessages == null)
            receivedMessages = null;

        return receivedMessages;
    }

    /**
     * Generates an empty message history containing no messages.
     * @param channel  The channel to associate with the empty history
     * @return  Empty history with no message
     */
    public static MessageHistory emptyHistory(String channel) {
        MessageHistory emptyHistory = new MessageHistory(channel);
        TimeToken currentSystemTime = new TimeToken(System.currentTimeMillis());
        long timeToken = currentSystemTime.convertFromSystemTime();
        // The start and end tokens are equal, e.g. "[[],T,T]" with T being the current time in ms
        // multiplied by 10,000.
        emptyHistory.setHistory("[[]," + timeToken + "," + timeToken + "]");

        return emptyHistory;
    }

    /**
     * The stored history of the channel, or an empty one when none is stored.
     */
    public static MessageHistory readHistory(String channel) throws IOException, NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidKeyException {
        // The channel is passed as the other-user oid, so the key name is the channel followed by
        // the current user's and the event's oids.
        MessageHistory history = new MessageHistory(channel);
        return history.read(channel) ? history : emptyHistory(channel);
    }

    /**
     * Both histories' messages in send order without repeats, spanning both token ranges; null
     * when neither history is valid.
     */
    public static MessageHistory merge(String channel, MessageHistory local, MessageHistory fetched) {
        boolean localValid = local != null && local.isValid();
        boolean fetchedValid = fetched != null && fetched.isValid();
        if (!localValid || !fetchedValid) {
            // With only one side valid, a new instance over that side's string is returned.
            return localValid ? new MessageHistory(channel, local.getHistory())
                    : fetchedValid ? new MessageHistory(channel, fetched.getHistory()) : null;
        }
        // Uses getAllMessages, so messages held back by delayedMessages are merged too; a fetched
        // message equal to one already present is skipped.
        List<Message> messages = local.getAllMessages();
        for (Message message : fetched.getAllMessages()) {
            if (!messages.contains(message)) {
                messages.add(message);
            }
        }
        // Collections.sort is stable, so messages with the same send_date keep
        // local-before-fetched order; a message without send_date reads as 0 and sorts first.
        Collections.sort(messages, new Comparator<Message>() {
            @Override
            public int compare(Message a, Message b) {
                return Long.compare(a.optLong("send_date"), b.optLong("send_date"));
            }
        });
        // Example: local tokens 100 and 200 with fetched tokens 150 and 300 give a range of 100 to
        // 300.
        long start = Math.min(local.getStartToken().getValue(), fetched.getStartToken().getValue());
        long end = Math.max(local.getEndToken().getValue(), fetched.getEndToken().getValue());
        return new MessageHistory(channel, "[" + new JSONArray(messages) + "," + start + "," + end + "]");
    }

    /**
     * Wraps a single long token value; getStartToken and getEndToken return null until a valid
     * history has been set.
     */
    public static class TimeToken {

        private long value;

        public TimeToken(long value) {
            this.value = value;
        }

        public String toString() {
            return Long.toString(value);
        }

        public long convertFromSystemTime() {
            // Multiplies by 10,000 without changing value, e.g. 5 becomes 50,000.
            return value * 10 * 1000L;
        }

        public long getValue() { return value; }
    }
}
