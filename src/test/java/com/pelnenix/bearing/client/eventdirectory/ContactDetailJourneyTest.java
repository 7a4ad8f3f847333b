package com.pelnenix.bearing.client.eventdirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.server.ReplacementServer;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * A contact's detail page, opened by its link from the guide of the downloaded Harbour
 * Tech Summit with a logged in user: name and contact rows, the email row opens the mail app, and
 * a note on the contact reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactDetailJourneyTest {

    @After
    public void tearDown() {
        ReplacementServer.stop();
    }

    @Test
    public void contactDetailShowsContactRowsOpensMailAndTakesANote() throws Exception {
        // Started inside the test; tearDown stops it after every test, including a failed one.
        ReplacementServer.start();
        EventJourney journey = new EventJourney();
        ActivityController<EventGuideController> guide = journey.openSummitAs("ada");

        // The contact as the contact sync stores it.
        Contact contact = new Contact();
        contact.setOid("ct-lena-fischer");
        contact.setFirstName("Lena");
        contact.setLastName("Fischer");
        contact.setDisplayEmail("lena@fischer.example.com");
        contact.setPhoneMobile("+49 30 1234567");
        contact.setStatus(Contact.Status.accepted);
        // Saved before navigating, so the detail page can find the contact locally by its oid.
        contact.save();

        // An activity with a VIEW filter for the mailto scheme in the default category, so the
        // email row's intent resolves to an app.
        ComponentName mail = new ComponentName("org.example.mailto", "org.example.mailto.Open");
        ShadowPackageManager packageManager = shadowOf(journey.app.getPackageManager());
        packageManager.addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        packageManager.addIntentFilterForActivity(mail, filter);

        final ActivityController<DetailActivity> detail = EventJourney.navigate(guide.get(),
                "nx://detail?tableName=contacts&oid=ct-lena-fischer", DetailActivity.class);
        // Rows can only be read once both the recycler and its adapter exist.
        EventJourney.waitUntil("the contact's page", () -> detail.get().findViewById(R.id.view_detail_main_recyclerview) != null
                && ((RecyclerView) detail.get().findViewById(R.id.view_detail_main_recyclerview)).getAdapter() != null, 10000);

        // Idling lets the adapter bind its rows before their texts are gathered.
        EventJourney.idle();
        List<String> texts = EventJourney.texts(EventJourney.detailList(detail.get()));
        // containsAll checks only that these texts appear somewhere, not their order or position.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Lena Fischer", "Contact Info", "lena@fischer.example.com", "+49 30 1234567")));

        EventJourney.click(EventJourney.detailList(detail.get()), "lena@fischer.example.com");
        // The email row's click must start a VIEW intent whose data is the mailto URI built from
        // the address.
        assertEquals("mailto:lena@fischer.example.com", shadowOf(detail.get()).getNextStartedActivity().getData().toString());

        EventJourney.click(EventJourney.detailList(detail.get()), "Note");
        // The test keeps no handle on the note dialog, so the latest dialog shown is taken as that
        // dialog.
        android.support.v7.app.AlertDialog noteDialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) noteDialog.findViewById(R.id.detail_note_text)).setText("Follow up on the pilot");
        noteDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls the server's notes for one on this contact's oid; the text itself is then checked
        // on the local note.
        EventJourney.waitUntil("the note on the server", () -> {
            for (Map<String, Object> note : ReplacementServer.stored("hrbrtch5mt", "notes")) {
                if ("ct-lena-fischer".equals(note.get("entity_oid"))) {
                    return true;
                }
            }
            return false;
        }, 10000);
        assertEquals("Follow up on the pilot", CompassItem.NoteFactory.findWithEntityTableNameAndEntityOid("contacts", "ct-lena-fischer").getMessage());
    }
}
