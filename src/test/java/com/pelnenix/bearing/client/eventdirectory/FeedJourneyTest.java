/*
 * Robolectric journey tests that drive the event's activity feed, its new-post screen, a session's
 * detail page, the social wall and the photo gallery, checking both the screens and what
 * ReplacementServer recorded. Each test starts from `guide` or `journey` (inherited from
 * SummitJourney) through a deep link. When a screen starts another activity, the test takes the
 * captured intent and builds that activity from it with Robolectric. The helpers share the `feed`
 * field, so openFeed must run before openNewPost, waitForPost, layOut or wall. Loading is
 * asynchronous, so every check that depends on it polls with EventJourney.waitUntil and gives each
 * RecyclerView a fixed size and layout, so that its rows become child views that can be searched.
 */
package com.pelnenix.bearing.client.eventdirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views.CommentListActivity;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views.SocialWallFragment;
import com.pelnenix.bearing.client.eventguide.controller.FeedActivity;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.eventguide.gallery.GalleryDispatchActivity;
import com.pelnenix.bearing.client.socialsharing.services.FetchSocialWallDataIntentService;
import com.pelnenix.bearing.client.socialsharing.views.SocialPostActivity;
import com.pelnenix.server.ReplacementServer;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The activity feed (nx://eventCompass) of the downloaded Harbour Tech Summit, for Ada, logged in:
 * the attendees' posts, a new text post and photo post, likes, comments and flags; and a session
 * shared from its detail page to the feed and to other apps; the social wall; a session's photos in
 * the gallery.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedJourneyTest extends SummitJourney {
    /**
     * Key under which ReplacementServer.stored files this event's records, paired with a
     * collection name such as "shares" or "likes".
     */
    private static final String EVENT = "hrbrtch5mt";
    /**
     * Text of a sample post; openFeed waits for it as the sign that the feed has loaded.
     */
    private static final String BEN_POST = "Took the ferry in this morning. Best commute of the year!";

    /**
     * Null until openFeed assigns it; every helper that reads it assumes openFeed ran first.
     */
    private ActivityController<FeedActivity> feed;

    @Test
    public void postsTextAndPhoto() throws Exception {
        // The test opens the new-post screen three times: once to cancel, once for a text post,
        // once for a photo post.
        openFeed();
        View slides = waitForPost("Slides from the feature stores talk are up at the help desk.");
        String age = ((TextView) slides.findViewById(R.id.cc_social_feed_time_elapsed)).getText().toString();
        // The pattern accepts "30 mins" through "39 mins", so a few seconds passing during the run
        // do not break the check.
        assertTrue("posted 30 minutes ago: " + age, age.matches("3\\d mins"));

        // The new post screen's bar shows its title and Cancel, which leaves without posting.
        ActivityController<SocialPostActivity> post = openNewPost();
        android.support.v7.widget.Toolbar bar = (android.support.v7.widget.Toolbar) post.get().findViewById(R.id.toolbar);
        assertEquals(java.util.Collections.singletonList("Post"), EventJourney.texts(bar));
        assertEquals("Cancel", bar.getNavigationContentDescription());
        // Clicking the bar's ImageButton, its navigation button, must finish the screen without
        // storing a share.
        assertTrue(EventJourney.findView(bar, android.widget.ImageButton.class).performClick());
        assertTrue(post.get().isFinishing());

        // A fresh screen is opened because the cancelled one is finishing.
        post = openNewPost();
        View share = post.get().findViewById(R.id.social_post_share_button);
        EditText text = (EditText) post.get().findViewById(R.id.social_post_edit_box);
        // The box starts filled with the event's hashtags, so the test must clear it to reach the
        // empty case.
        assertEquals("the event's hashtags", "#HarbourTech #HTS", text.getText().toString());
        text.setText("");
        // The button's enabled state follows the text, possibly after a delay, hence the polling:
        // empty text disables it and any text enables it.
        EventJourney.waitUntil("an empty post refused", () -> !share.isEnabled(), 5000);
        text.setText("Ferry back at six, who is in?");
        EventJourney.waitUntil("a post taken", share::isEnabled, 5000);
        assertTrue(share.performClick());
        assertTrue(post.get().isFinishing());
        waitForPost("Ferry back at six, who is in?");
        // Three means the two seeded shares plus the one just posted.
        assertEquals("the two sample posts and this one", 3, ReplacementServer.stored(EVENT, "shares").size());

        // The device has a camera app: it writes the photo where the app asks, and answers with no data.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(guide.get().getPackageManager()).addActivityIfNotPresent(camera);
        // Registering an activity with this filter makes the capture intent resolve, as if a
        // camera app were installed.
        shadowOf(guide.get().getPackageManager()).addIntentFilterForActivity(camera, capture);
        post = openNewPost();
        EventJourney.click(post.get().findViewById(R.id.add_photo_box), "Add Photo");
        // Add Photo starts a chooser for a result, and the first of its initial intents is the
        // capture intent that carries the target Uri in EXTRA_OUTPUT.
        ShadowActivity.IntentForResult chooser = shadowOf(post.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent takePhoto = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // Acting as the camera app, the test writes a 64x48 JPEG through the content resolver to
        // the Uri the app chose.
        try (OutputStream photo = post.get().getContentResolver().openOutputStream((Uri) takePhoto.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
        }
        // The result carries null data, so the app must load the photo from the Uri it passed in,
        // not from the returned intent.
        shadowOf(post.get()).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        EventJourney.idle();
        // A visible container shows that the written file was read back and attached.
        assertEquals(View.VISIBLE, post.get().findViewById(R.id.photo_container).getVisibility());
        ((EditText) post.get().findViewById(R.id.social_post_edit_box)).setText("View from the terrace");
        assertTrue(post.get().findViewById(R.id.social_post_share_button).performClick());
        View card = waitForPost("View from the terrace");
        assertEquals(View.VISIBLE, card.findViewById(R.id.cc_social_feed_photo).getVisibility());
        List<Map<String, Object>> photos = ReplacementServer.stored(EVENT, "photos");
        // The last stored photo is taken because the list may already hold seeded photos.
        assertEquals("View from the terrace", photos.get(photos.size() - 1).get("caption"));
        // The presence of uploaded_bytes shows that the file contents reached the server, not only
        // the caption.
        assertTrue("the file was uploaded", photos.get(photos.size() - 1).containsKey("uploaded_bytes"));
    }

    @Test
    public void likesCommentsAndFlagsAPost() throws Exception {
        openFeed();
        View card = waitForPost(BEN_POST);
        TextView like = (TextView) card.findViewById(R.id.cc_social_feed_like_button);
        assertTrue(like.performClick());
        // Like is a toggle: the first click stores one like, and the label changes to "1 Like"
        // only after the server write.
        EventJourney.waitUntil("the like", () -> ReplacementServer.stored(EVENT, "likes").size() == 1, 10000);
        assertEquals("1 Like", like.getText().toString());
        assertTrue(like.performClick());
        // A second click removes the like, leaving the store empty, and the label falls back to
        // plain "Like" at zero.
        EventJourney.waitUntil("the unlike", () -> ReplacementServer.stored(EVENT, "likes").isEmpty(), 10000);
        assertEquals("Like", like.getText().toString());

        assertTrue(card.findViewById(R.id.cc_social_feed_comment_button).performClick());
        // The comment button starts CommentListActivity for a result, and Robolectric only records
        // that start, so the test builds the activity itself from the recorded intent.
        ShadowActivity.IntentForResult detail = shadowOf(feed.get()).getNextStartedActivityForResult();
        assertEquals(4632, detail.requestCode);
        assertEquals(CommentListActivity.class.getName(), EventJourney.resolve(detail.intent));
        ActivityController<CommentListActivity> comments = Robolectric.buildActivity(CommentListActivity.class, detail.intent).setup();
        ((EditText) comments.get().findViewById(R.id.comment_list_input)).setText("Same ferry, waved at you!");
        assertTrue(comments.get().findViewById(R.id.comment_list_post_button).performClick());
        EventJourney.waitUntil("the comment", () -> EventJourney.texts(comments.get().findViewById(R.id.comment_list_view))
                .contains("Same ferry, waved at you!"), 10000);
        // item_id ties the stored comment to the post whose card was tapped.
        assertEquals("post-ben-ferry", ReplacementServer.stored(EVENT, "comments").get(0).get("item_id"));
        // With a single comment the list must not offer to load earlier ones.
        assertFalse("one comment, none earlier", EventJourney.texts(comments.get().findViewById(R.id.comment_list_view))
                .contains("View previous comments"));

        assertTrue(card.findViewById(R.id.cc_social_feed_post_options_menu).performClick());
        EventJourney.idle();
        // The post's options menu opens as an AlertDialog, and its list holds the choices as plain
        // strings.
        android.widget.ListView options = ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Flag as Inappropriate", options.getItemAtPosition(1));
        // The arguments are the list view, the position and an id equal to the position; position
        // 1 is the flag option checked above.
        options.performItemClick(options, 1, 1);
        EventJourney.waitUntil("the flag", () -> ReplacementServer.stored(EVENT, "flags").size() == 1, 10000);
        // The flag request carries the logged-in user's access token.
        assertEquals("token-of-ada", ReplacementServer.stored(EVENT, "flags").get(0).get("access_token"));
    }

    @Test
    public void sharesASessionToTheFeedAndToOtherApps() throws Exception {
        ActivityController<DetailActivity> detail = EventJourney.navigate(guide.get(),
                "nx://detail?tableName=activities&oid=act-opening-keynote", DetailActivity.class);
        // The share item appears only once the options menu has been created after the detail page
        // loads, so the test polls for both the menu and the item.
        EventJourney.waitUntil("the share button", () -> shadowOf(detail.get()).getOptionsMenu() != null
                && shadowOf(detail.get()).getOptionsMenu().findItem(R.id.action_share) != null, 10000);

        chooseShareOption(detail.get(), "Share to the Activity Feed");
        // The feed option starts the new-post screen with an intent that names the session being
        // shared.
        ActivityController<SocialPostActivity> post = newPost(shadowOf(detail.get()).getNextStartedActivity());
        ((EditText) post.get().findViewById(R.id.social_post_edit_box)).setText("Front row for the keynote");
        assertTrue(post.get().findViewById(R.id.social_post_share_button).performClick());
        // The wait ends at three shares: the two seeded ones plus this one, which is why index 2
        // is read next.
        EventJourney.waitUntil("the share", () -> ReplacementServer.stored(EVENT, "shares").size() == 3, 10000);
        Map<String, Object> share = ReplacementServer.stored(EVENT, "shares").get(2);
        assertEquals("Front row for the keynote", share.get("body"));
        assertEquals("Activity", share.get("entity_type"));
        assertEquals("act-opening-keynote", share.get("entity_oid"));

        // The label contains the single ellipsis character and must match exactly, because
        // chooseShareOption compares whole strings.
        chooseShareOption(detail.get(), "More…");
        Intent chooser = shadowOf(detail.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text ends with a link path built from the session's oid.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/activity/act-opening-keynote"));

        // The user picks an app; Android's chooser reports it through the sender the app gave it.
        ComponentName picked = new ComponentName("com.example.chat", "com.example.chat.Share");
        // Android's chooser reports the picked app by sending EXTRA_CHOSEN_COMPONENT through this
        // IntentSender, and the test sends it directly.
        IntentSender callback = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        // Clearing first leaves only the services that the callback starts in the queue inspected
        // below.
        shadowOf(journey.app).clearStartedServices();
        callback.sendIntent(detail.get(), 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, picked), null, null);
        EventJourney.idle();
        Intent logged = shadowOf(journey.app).getNextStartedService();
        // Other services may start too, so the loop skips them until it finds the social-action
        // analytics intent; logged ends up null if none was started.
        while (logged != null && !TrackedActionType.EVENT_SOCIAL_ACTION.equals(logged.getSerializableExtra("com.pelnenix.analytics.actionType"))) {
            logged = shadowOf(journey.app).getNextStartedService();
        }
        assertNotNull("the share is tracked", logged);
        Map<?, ?> tracked = (Map<?, ?>) logged.getSerializableExtra("com.pelnenix.trackedParameterMap");
        // NETWORK holds a one-element list containing the picked app's package name.
        assertEquals(java.util.Collections.singletonList("com.example.chat"), tracked.get(TrackedParameterType.NETWORK));
        assertEquals("act-opening-keynote", tracked.get(TrackedParameterType.ENTITY_RECORD_OID));
    }

    @Test
    public void showsTheSocialWallNewestFirstAndATileOpensItsLink() throws Exception {
        // The device has a browser.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(journey.app.getPackageManager()).addActivityIfNotPresent(browser);
        // An https VIEW filter lets a wall tile's link resolve to a browser activity.
        shadowOf(journey.app.getPackageManager()).addIntentFilterForActivity(browser, web);
        openFeed();
        // The wall's tab asked the app's service for the wall as the feed opened.
        EventJourney.runStartedService(FetchSocialWallDataIntentService.class);
        // The wall is the second tab, at index 1.
        TabLayout.Tab wallTab = ((TabLayout) feed.get().findViewById(R.id.activity_feed_tabs)).getTabAt(1);
        assertEquals("Social Wall", wallTab.getText());
        wallTab.select();

        RecyclerView wall = wall();
        // wall() is called on each poll so the grid is laid out again as posts arrive; the wall
        // variable above is the same view.
        EventJourney.waitUntil("the wall's posts", () -> EventJourney.texts(wall()).size() == 2, 20000);
        assertEquals(Arrays.asList("Sunrise over the convention center #HTS", "Our booth is by the water taxis. Come say hi! #HarbourTech"),
                EventJourney.texts(wall));
        // Two items and no more means no extra row for loading a further page.
        assertEquals("no further page", 2, wall.getAdapter().getItemCount());
        assertTrue(wall.getChildAt(0).performClick());
        // Child 0 is the newest post, and tapping it starts ACTION_VIEW on its link.
        assertEquals("https://social.example/tidewater/2", shadowOf(feed.get()).getNextStartedActivity().getData().toString());
    }

    @Test
    public void showsASessionsPhotosAsAGridAndOneFullScreen() throws Exception {
        ActivityController<DetailActivity> detail = EventJourney.navigate(guide.get(),
                "nx://detail?tableName=activities&oid=act-opening-keynote", DetailActivity.class);
        // On the phone's width five photos do not fit in a row: the last place offers them all.
        int width = detail.get().getResources().getDisplayMetrics().widthPixels;
        EventJourney.waitUntil("Show all", () -> {
            View list = detail.get().findViewById(R.id.view_detail_main_recyclerview);
            // The recycler view does not exist until the detail content is inflated, so polling
            // continues until then.
            if (list == null) {
                return false;
            }
            list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, width, 20000);
            return EventJourney.texts(list).contains("Show all");
        }, 20000);
        EventJourney.click(detail.get().findViewById(R.id.view_detail_main_recyclerview), "Show all");
        Intent galleryIntent = shadowOf(detail.get()).getNextStartedActivity();
        assertEquals(GalleryDispatchActivity.class.getName(), EventJourney.resolve(galleryIntent));
        ActivityController<GalleryDispatchActivity> gallery = Robolectric.buildActivity(GalleryDispatchActivity.class, galleryIntent).setup();
        android.widget.GridLayout grid = (android.widget.GridLayout) gallery.get().findViewById(R.id.cc_event_guide_detail_photos_user);
        // The gallery grid holds all five photos, more than the one row on the detail page could
        // show.
        assertEquals(5, grid.getChildCount());

        // Each grid cell's tag is its Asset; the third cell's caption must appear on the
        // full-screen page it opens.
        assertTrue(grid.getChildAt(2).performClick());
        Intent photoIntent = shadowOf(gallery.get()).getNextStartedActivity();
        assertEquals(GalleryDispatchActivity.class.getName(), EventJourney.resolve(photoIntent));
        ActivityController<GalleryDispatchActivity> photo = Robolectric.buildActivity(GalleryDispatchActivity.class, photoIntent).setup();
        EventJourney.idle();
        assertNotNull(photo.get().findViewById(R.id.full_screen_image_fragment_image));
        assertTrue(EventJourney.texts(photo.get().findViewById(R.id.container))
                .contains(((com.pelnenix.bearing.client.model.Asset) grid.getChildAt(2).getTag()).getCaption()));
    }

    /** Taps the detail page's share button and the option of that name. */
    private static void chooseShareOption(Activity detail, String option) {
        // clickMenuItem returns false when the share item cannot be clicked, so that failure is
        // caught at this point.
        assertTrue(shadowOf(detail).clickMenuItem(R.id.action_share));
        EventJourney.idle();
        // The share options are the first ListView in the latest dialog's window.
        android.widget.ListView options = EventJourney.findView(
                org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.ListView.class);
        for (int i = 0; i < options.getCount(); i++) {
            // Items are matched by their full toString(); a click passes the position as the id,
            // and the method returns after the first match.
            if (option.equals(options.getItemAtPosition(i).toString())) {
                options.performItemClick(options, i, i);
                EventJourney.idle();
                return;
            }
        }
        // Reached only when no item matches, naming the missing option.
        throw new AssertionError("no share option " + option);
    }

    private void openFeed() throws Exception {
        // Assigns the shared feed field, then waits for the sample post so that later steps see a
        // loaded feed.
        feed = EventJourney.navigate(guide.get(), "nx://eventCompass", FeedActivity.class);
        waitForPost(BEN_POST);
    }

    /** Taps the feed's post button; returns the new post screen it opens. */
    private ActivityController<SocialPostActivity> openNewPost() throws Exception {
        // The floating action button opens the new-post screen, which newPost builds from the
        // started intent.
        assertTrue(feed.get().findViewById(R.id.list_floating_action_button).performClick());
        return newPost(shadowOf(feed.get()).getNextStartedActivity());
    }

    /** The new post screen of the intent, shown. */
    private static ActivityController<SocialPostActivity> newPost(Intent intent) throws Exception {
        // Fails early if the intent resolves to anything other than the new-post screen.
        assertEquals(SocialPostActivity.class.getName(), EventJourney.resolve(intent));
        ActivityController<SocialPostActivity> post = Robolectric.buildActivity(SocialPostActivity.class, intent).setup();
        // The character counter fills in only after the screen finishes setup, so a non-empty
        // counter is the sign that the screen is ready.
        EventJourney.waitUntil("the characters left", () ->
                ((TextView) post.get().findViewById(R.id.social_post_character_count)).length() > 0, 5000);
        return post;
    }

    /** The feed's card showing the text, waiting until the feed lists it. */
    private View waitForPost(String text) throws Exception {
        // A one-element array lets the lambda hand back the found card, since it cannot assign a
        // local variable.
        View[] card = new View[1];
        EventJourney.waitUntil(text, () -> {
            // Each poll lays the list out again so newly loaded posts become children; only cards
            // within the 8000px height are searched.
            RecyclerView list = layOut();
            for (int i = 0; i < list.getChildCount(); i++) {
                if (EventJourney.texts(list.getChildAt(i)).contains(text)) {
                    card[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        }, 20000);
        return card[0];
    }

    /** The Social Wall tab's grid, laid out. */
    private RecyclerView wall() {
        // The feed's tab pages are child fragments of the fragment tagged "feed_fragment_tag", and
        // the wall is the page that is a SocialWallFragment.
        Fragment tabs = feed.get().getSupportFragmentManager().findFragmentByTag("feed_fragment_tag");
        for (Fragment page : tabs.getChildFragmentManager().getFragments()) {
            if (page instanceof SocialWallFragment) {
                RecyclerView wall = (RecyclerView) page.getView().findViewById(R.id.recycler_list);
                // A fixed 1080x4000 layout gives the grid its children so their texts can be read
                // and clicked.
                wall.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
                wall.layout(0, 0, 1080, 4000);
                return wall;
            }
        }
        throw new AssertionError("no Social Wall tab");
    }

    private RecyclerView layOut() {
        // The feed's list is given a fixed 1080x8000 layout so its visible cards exist as child
        // views.
        RecyclerView list = (RecyclerView) feed.get().findViewById(R.id.recycler_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        return list;
    }
}
