/*
 * Builds the subject and HTML body of an email that shares the notes taken at an event. The
 * subject is a localized string containing the event name. The body opens with a paragraph linking
 * to the event's page in the online guide, followed by one paragraph per note. Both methods return
 * null instead of text when the event is null, and the body also returns null when the note list
 * is null.
 */
package com.pelnenix.bearing.client.eventguide.mynotes;

import android.content.Context;
import android.net.Uri;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.mynotes.model.MyNote;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Event;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class NotesSharingHelper {

    /**
     * Reads the string through the application-wide context, so no Activity is needed to build the
     * subject.
     */
    public String getEmailSubject(Event event) {
        return event != null ? ApplicationDelegate.getContext().getString(R.string.my_notes_from_eventname, event.getName()) : null;
    }

    public String getEmailBody(Event event, List<MyNote> data) {

        String result = null;

        if (event != null && data != null) {
            Context context = ApplicationDelegate.getContext();
            String eventShortName = event.getShortName();
            String eventUrl = buildUrl("https", CompassUriBuilder.getOnlineEventGuideBaseUrl(), String.format("/%s", eventShortName));
            StringBuilder emailBody = new StringBuilder();
            emailBody.append("<p>").append(context.getString(R.string.my_notes_have_taken_at)).append(" ").append(String.format("<a href=\"%s\">%s</a>", eventUrl, event.getName())).append(".");
            emailBody.append("<br><br>").append(eventUrl).append("</p>");

            for (int i = 0; i < data.size(); i++) {
                MyNote note = data.get(i);
                CompassItem compassItem = note.getCompassItem();
                // HTML ignores raw newlines, so each line break in the message becomes a <br> tag;
                // "a\nb" turns into "a<br>b".
                String noteText = compassItem.getMessage().replace("\n", "<br>");

                Date lastUpdated = compassItem.getUpdatedAt();
                // A note that was never edited falls back to its creation time.
                if (lastUpdated == null) {
                    lastUpdated = compassItem.getCreatedAt();
                }
                String date = DateFormat.getDateTimeInstance().format(lastUpdated);
                String lastUpdatedText = String.format(context.getString(R.string.my_notes_last_updated), date);
                String entityName = note.getName();

                // The separator is written before every note, including the first, so it also
                // divides the header paragraph from the notes; an empty list yields only the
                // header.
                emailBody.append(context.getString(R.string.my_notes_export_separator));
                emailBody.append("<p>").append(entityName).append("<br>").append(lastUpdatedText).append("<br><br>"). append(noteText).append("</p>");
            }
            result = emailBody.toString();
        }
        return result;
    }

    private String buildUrl(String scheme, String baseUrl, String path) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(scheme);
        // encodedAuthority inserts the base URL unchanged, while path() encodes its argument.
        builder.encodedAuthority(baseUrl);
        builder.path(path);

        return builder.build().toString();
    }
}
