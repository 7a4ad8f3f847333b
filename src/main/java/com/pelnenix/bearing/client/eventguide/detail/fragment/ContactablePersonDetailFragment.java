/*
 * Shows the detail page for one person, who may be an event attendee or a saved contact, as a
 * RecyclerView of section binders with a top section of action buttons. onCreate reads the table
 * name and restores any saved section data. buildOtherObjects pairs the person's Attendee with its
 * Contact and builds the section list into the adapter, reusing cached section data that is
 * non-null. onFinishFetchingAllRelatedObjects attaches the adapter that buildOtherObjects stored,
 * so buildOtherObjects must run first or the list stays empty. The bottom-button callbacks and
 * menu items then open notes, messaging, contact sharing, meeting scheduling, export or profile
 * editing, depending on the paired records and the selected event's features.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.contacts.export.ContactExportHandlerFragment;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.detail.adapter.ContactInfoRowDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.ContactablePersonDetailMainCallback;
import com.pelnenix.bearing.client.eventguide.detail.adapter.ContactablePersonMainSectionDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.CustomFieldsDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DescriptiveTextDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.PrivateStateDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SectionHeaderDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SocialNetworkDataBinder;
import com.pelnenix.bearing.client.eventguide.dialog.AccessDialog;
import com.pelnenix.bearing.client.eventguide.dialog.ContactShareConfirmDialogFragment;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingRequestor;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingSubscriptions;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingUser;
import com.pelnenix.bearing.client.eventguide.messaging.view.fragment.SendMessageFragment;
import com.pelnenix.bearing.client.eventguide.myschedule.EditScheduleItemIntentBuilder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewListBindAdapter;
import com.pelnenix.bearing.client.global.controller.BaseGameActivity;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.ContactInfoRow;
import com.pelnenix.bearing.client.model.ContactablePerson;
import com.pelnenix.bearing.client.model.ContactablePersonDetailMainSection;
import com.pelnenix.bearing.client.model.DetailCustomFieldModel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ExpandableText;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.client.socialsharing.interfaces.SocialSharingListener;
import com.pelnenix.bearing.client.util.FullName;
import com.pelnenix.bearing.game.GameState;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.LocalizationResIdHelper;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail fragment for a ContactablePerson that also receives the main section's bottom-button
 * clicks through bottomButtonClicked; the attendee and contact fields it resolves decide both
 * which sections are built and which actions and menu items are offered.
 */
public class ContactablePersonDetailFragment extends DetailFragment<ContactablePerson> implements ContactablePersonDetailMainCallback {

    /**
     * Request code given to the contact-share dialog as its target request code; onActivityResult
     * reacts only to results carrying this same value.
     */
    private int requestCode = 26682;
    /**
     * Bundle keys for the section data and game state written in onSaveInstanceState and read back
     * in onCreate, so a recreated fragment keeps the already built sections instead of rebuilding
     * them.
     */
    private static final String PARCELABLE_RELATED_DATA = "contactable_person_main_data";
    private static final String PARCELABLE_CUSTOM_FIELD_DATA = "contactable_person_field_data";
    private static final String PARCELABLE_BIO_DATA = "contactable_person_bio_data";
    private static final String PARCELABLE_CONTACT_DATA = "contactable_person_contact_data";
    private static final String PARCELABLE_GAME_DATA = "game_state";

    private RecyclerViewListBindAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Saved layout-manager state of the list, taken in onPause and in saved instance state, and
     * applied after the adapter is attached so the scroll position survives both back-stack
     * returns and recreation.
     */
    private Parcelable listState;

    //the model to use when retrieving Contact/Attendee data
    private String tableName;

    /**
     * Cached section data; buildOtherObjects builds each of these only while it is null, so
     * restored values take precedence over the database on recreation.
     */
    private ContactablePersonDetailMainSection relatedMainData;
    protected List<DetailCustomFieldModel> customFieldData;
    private ExpandableText bioData;
    private List<ContactInfoRow> contactData;

    //other objects used to populate related sections and determine if other DetailFragment
    //actions should be shown (e.g. share contact, appointment, send message)
    private Attendee attendee;
    private Contact contact;

    /**
     * Decides whether opening this page counts as a game player action; it is created fresh only
     * on first creation and otherwise restored from saved state.
     */
    private GameState gameState;

    /**
     * Restores every cached section from the saved state; a missing array leaves its list null,
     * which makes buildOtherObjects rebuild that section from the model.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            tableName = getArguments().getString("tableName");
        }
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("recycler_layout_position");
            relatedMainData = savedInstanceState.getParcelable(PARCELABLE_RELATED_DATA);
            Parcelable[] customFields = savedInstanceState.getParcelableArray(PARCELABLE_CUSTOM_FIELD_DATA);
            if (customFields != null) {
                // Parcelable arrays come back untyped, so they are converted into a typed list of
                // the section's model class.
                customFieldData = SyncObject.restoreObjectFromParcelableArray(customFields, DetailCustomFieldModel.class);
            }
            bioData = savedInstanceState.getParcelable(PARCELABLE_BIO_DATA);
            Parcelable[] contacts = savedInstanceState.getParcelableArray(PARCELABLE_CONTACT_DATA);
            if (contacts != null) {
                contactData = SyncObject.restoreObjectFromParcelableArray(contacts, ContactInfoRow.class);
            }
            gameState = savedInstanceState.getParcelable(PARCELABLE_GAME_DATA);
        } else {
            gameState = new GameState();
        }
    }

    /**
     * Adds Export only for a contact that is accepted or was scanned, and Edit only when the
     * attendee's ident matches the signed-in user's ident; both depend on fields set in
     * buildOtherObjects, which is why the menu is invalidated again once loading finishes.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (contact != null && (contact.getStatusEnum() == Contact.Status.accepted || contact.isScannedContact())) {
            MenuItem item = menu.add(Menu.NONE, R.id.action_export, Menu.NONE, R.string.export_button);
            item.setIcon(R.drawable.ic_nav_export);
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }

        if (attendee != null && attendee.getIdent() != null && attendee.getIdent().equals(User.getInstance().getIdent())) {
            MenuItem editMenuItem = menu.add(Menu.NONE, R.id.action_edit, Menu.NONE, R.string.universal_edit);
            editMenuItem.setIcon(R.drawable.ic_mode_edit);
            MenuItemCompat.setShowAsAction(editMenuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }
    }

    /**
     * Handles the two menu items added in onCreateOptionsMenu and passes every other item to the
     * base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.action_edit:
                showEditProfilePage();
                handled = true;
                break;
            case R.id.action_export:
                exportContact();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_detail_main_list, container, false);
    }

    /**
     * Falls back for attendees when the base lookup finds nothing: an Attendee is searched whose
     * contact_id equals getOid(), which here is still the base oid because no Attendee model is
     * loaded yet.
     */
    @Override
    protected ContactablePerson buildDataModel() {
        ContactablePerson model = super.buildDataModel();
        if (model == null) {
            if ("attendees".equals(getTableName())) {
                model = SyncObject.findFirstByCriteria(Attendee.class, "contact_id=?", getOid());
            }
        }
        return model;
    }

    /**
     * Lists are stored as typed arrays, and a null list stays null so onCreate leaves it unset.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("recycler_layout_position", listState);
        outState.putParcelable(PARCELABLE_RELATED_DATA, relatedMainData);
        outState.putParcelableArray(PARCELABLE_CUSTOM_FIELD_DATA,
                customFieldData != null ? customFieldData.toArray(new DetailCustomFieldModel[customFieldData.size()]) : null);
        outState.putParcelable(PARCELABLE_BIO_DATA, bioData);
        outState.putParcelableArray(PARCELABLE_CONTACT_DATA,
                contactData != null ? contactData.toArray(new ContactInfoRow[contactData.size()]) : null);
        // Clearing the flag before parceling means a recreated fragment does not register the
        // profile view again; because this is the live object, later onStart calls on this
        // instance skip registering too.
        gameState.setRegisterPlayerAction(false);
        outState.putParcelable(PARCELABLE_GAME_DATA, gameState);
    }

    /**
     * The list exists only after loading finished, so its scroll state is captured only once the
     * list has been set up.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (recyclerView != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
    }

    /**
     * Reports the profile view as a game action only while the game state still allows it and only
     * when the host activity supports game actions.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (gameState.shouldRegisterPlayerAction() && getActivity() instanceof BaseGameActivity) {
            ((BaseGameActivity)getActivity()).registerPlayerAction(PlayerAction.TriggerName.VIEW_ATTENDEE_PROFILE);
        }
    }

    /**
     * Never returns null, so the comparisons with "attendees" elsewhere work even without a
     * tableName argument.
     */
    @Override
    protected String getTableName() {
        return TextUtils.isEmpty(tableName) ? "" : tableName;
    }

    @Override
    protected String getOid() {
        //an Attendee is identified by its contact id
        return getDataModel() instanceof Attendee ? ((Attendee) getDataModel()).getContactId() : super.getOid();
    }

    /**
     * Any table other than "attendees", including an empty one, loads the model as a Contact.
     */
    @Override
    Class<? extends ContactablePerson> getDataModelClass() {
        return "attendees".equals(getTableName()) ? Attendee.class : Contact.class;
    }

    /**
     * Returns null while detached and otherwise sets the activity title; showContactShareFragment
     * later reads this title back as the attendee's name.
     */
    @Override
    protected String setupTitleBarText() {
        String title = null;
        if (getActivity() != null) {
            title = getDataModel() != null ? getDataModel().fullNameWithSuffix() : "";
            getActivity().setTitle(title);
        }
        return title;
    }

    @Override
    protected SocialSharingListener getPhotoSharingListener() {
        return null;
    }

    /**
     * Runs only with a loaded model; it resolves the paired records first because several sections
     * and the button states depend on both of them.
     */
    @Override
    protected void buildOtherObjects(Bundle savedInstanceState) {
        if (getDataModel() != null) {
            //look up the matching Contact or Attendee for the model
            ContactablePerson model = getDataModel();
            // An Attendee finds its Contact through its contact id, while a Contact finds its
            // Attendee through the attendee's contact_id column; either side may stay null.
            if (model instanceof Attendee) {
                attendee = (Attendee) model;
                contact = SyncObject.findFirstByOid(Contact.class, attendee.getContactId());
            } else if (model instanceof Contact) {
                contact = (Contact) model;
                attendee = SyncObject.findFirstByCriteria(Attendee.class, "contact_id=?", contact.getOid());
            }

            // The order in which binders are added is the order the sections appear: main section,
            // social links, introductory fields, bio, bio fields, contact info, then additional
            // fields.
            List<RecyclerViewDataBinder> binders = new ArrayList<>();
            RecyclerViewListBindAdapter attendeeDetailAdapter = new RecyclerViewListBindAdapter();
            // The localization helper is keyed by the lowercased Attendee class name, and
            // Locale.US keeps that key the same on every device locale.
            LocalizationResIdHelper helper = new LocalizationResIdHelper(Attendee.class.getSimpleName().toLowerCase(Locale.US));

            //main data
            if (relatedMainData == null) {
                // The main section is built only once, but the callback, note flag and messaging
                // flag below are reapplied on every call so a restored section reflects current
                // notes and channels.
                relatedMainData = buildMainSection();
            }
            relatedMainData.setCallback(this);
            boolean hasNote = CompassItem.NoteFactory.findWithEntityTableNameAndEntityOid(tableName, getOid()) != null;
            relatedMainData.setFillNoteButton(hasNote);
            // The messaging icon is filled only when it is shown at all, the user is signed in,
            // and a stored channel already includes this person.
            relatedMainData.setFillMessagingIcon(hasMessages(relatedMainData.shouldAddMessagingIcon()));
            // The main section binder is always added first; onActivityResult relies on it being
            // at index 0.
            binders.add(new ContactablePersonMainSectionDataBinder(attendeeDetailAdapter, relatedMainData));

            //without a Contact and with a non-public profile, show the "Attendee profile is private" state
            if (contact != null || getDataModel().isPublic()) {
                //social data
                ContactablePerson resolvedModel = contact != null ? contact : attendee;
                // Sections are read from the Contact when one exists, otherwise from the Attendee;
                // the social section appears if any of the three network URLs is non-empty.
                if (!TextUtils.isEmpty(resolvedModel.getLinkedinUrl()) || !TextUtils.isEmpty(resolvedModel.getFacebookUrl())
                        || !TextUtils.isEmpty(resolvedModel.getTwitterUrl())) {
                    binders.add(new SocialNetworkDataBinder(attendeeDetailAdapter, resolvedModel));
                }

                //introductory custom fields
                boolean isCustomFieldEnabled = ApplicationSettings.isFeatureEnabled("custom_attendee_fields");
                // Custom fields are built once when the feature is on and then split by type into
                // introductory, bio and additional sections.
                if (isCustomFieldEnabled && customFieldData == null) {
                    customFieldData = resolvedModel.buildCustomFieldsModelList();
                }
                if (isCustomFieldEnabled) {
                    List<DetailCustomFieldModel> typedCustomFieldModelList = resolvedModel.getCustomFieldsModelListByType(customFieldData, "introductory");
                    if (!typedCustomFieldModelList.isEmpty()) {
                        binders.add(new CustomFieldsDataBinder(attendeeDetailAdapter, typedCustomFieldModelList));
                    }
                }

                //build then populate bio data
                if (bioData == null) {
                    // The bio is wrapped once so its expanded or collapsed state is kept in saved
                    // state along with the text.
                    bioData = new ExpandableText(resolvedModel.getBio());
                }
                if (!TextUtils.isEmpty(bioData.getText())) {
                    binders.add(new SectionHeaderDataBinder(attendeeDetailAdapter, getString(R.string.attendee_detail_bio_title)));
                    binders.add(new DescriptiveTextDataBinder(attendeeDetailAdapter, bioData));
                }

                //bio custom fields
                if (isCustomFieldEnabled) {
                    List<DetailCustomFieldModel> typedCustomFieldModelList = resolvedModel.getCustomFieldsModelListByType(customFieldData, "bio");
                    if (!typedCustomFieldModelList.isEmpty()) {
                        // The bio header is added here only when the bio text was empty: with
                        // empty text and two bio fields, the header comes before the fields, and
                        // with non-empty text the header above the text already covers them.
                        if (TextUtils.isEmpty(bioData.getText())) {
                            binders.add(new SectionHeaderDataBinder(attendeeDetailAdapter, getString(R.string.attendee_detail_bio_title)));
                        }
                        binders.add(new CustomFieldsDataBinder(attendeeDetailAdapter, typedCustomFieldModelList));
                    }
                }

                //build then populate contact info
                if (contactData == null) {
                    // Contact info rows are built once; an empty result adds neither the header
                    // nor the rows.
                    contactData = ContactInfoRow.buildContactInfoData(resolvedModel, helper);
                }
                if (!contactData.isEmpty()) {
                    binders.add(new SectionHeaderDataBinder(attendeeDetailAdapter, getString(R.string.attendee_detail_contact_info_title)));
                    binders.add(new ContactInfoRowDataBinder(attendeeDetailAdapter, contactData));
                }

                //additional custom fields
                if (isCustomFieldEnabled && !customFieldData.isEmpty()) {
                    List<DetailCustomFieldModel> typedCustomFieldModelList = resolvedModel.getCustomFieldsModelListByType(customFieldData, "additional");
                    if (!typedCustomFieldModelList.isEmpty()) {
                        binders.add(new CustomFieldsDataBinder(attendeeDetailAdapter, typedCustomFieldModelList));
                    }
                }

                // The finished list is stored as the adapter that
                // onFinishFetchingAllRelatedObjects attaches.
                attendeeDetailAdapter.addAllBinder(binders);
                adapter = attendeeDetailAdapter;
            } else {
                // With no Contact and a non-public profile, only the main section and the
                // private-state row are shown.
                binders.add(new PrivateStateDataBinder(attendeeDetailAdapter));
                attendeeDetailAdapter.addAllBinder(binders);
                adapter = attendeeDetailAdapter;
            }
        }
    }

    /**
     * Other actions are hidden on the user's own profile and for scanned contacts; messaging also
     * needs the event's messaging feature, and the meeting icon needs native appointment mode plus
     * an attendee.
     */
    private ContactablePersonDetailMainSection buildMainSection() {
        Event event = Event.getSelectedEvent();
        boolean isScannedContact = contact != null && contact.isScannedContact();
        boolean showOtherButtonActions = !isThisAttendeesOwnProfile() && !isScannedContact;

        boolean addMessagingIcon = false;
        if (event != null && event.featureEnabled(Event.Feature.MESSAGING) && showOtherButtonActions) {
            addMessagingIcon = true;
        }

        int contactButtonState = getContactButtonState(showOtherButtonActions);

        boolean addMeetingIcon = false;
        if (event != null && "native".equals(event.getAppointmentMode()) && showOtherButtonActions && attendee != null) {
            addMeetingIcon = true;
        }
        // Initials come from FullName's string form, and both strings fall back to empty when no
        // model is loaded.
        String initials = getDataModel() != null ? new FullName(getDataModel().getFirstName(), getDataModel().getLastName(), null, 202).toString() : "";
        String userName = getDataModel() != null ? getDataModel().fullNameWithSuffix() : "";

        //this information is only relevant when MyStuff is enabled
        int warningTextRes = 0;
        // A warning shows only when MyStuff is enabled, and an unconfirmed attendee takes
        // precedence over a scanned contact; 0 means no warning.
        if (event != null && event.isMyStuffEnabled()) {
            if (attendee != null && !attendee.isConfirmed()) {
                warningTextRes = R.string.attendee_detail_attendee_not_active;
            } else if (isScannedContact) {
                warningTextRes = R.string.contact_detail_scanned_contact;
            }
        }

        return new ContactablePersonDetailMainSection.Builder()
                .name(userName)
                .initials(initials)
                .jobTitle(getDataModel().getJobTitle())
                .company(getDataModel().getOrganizationName())
                .imageUrl(getDataModel().getAvatarUrl())
                .warnintTextRes(warningTextRes)
                .fillNoteButton(false)
                .addMessagingIcon(addMessagingIcon)
                .contactButtonState(contactButtonState)
                .addMeetingIcon(addMeetingIcon)
                .build();
    }

    /**
     * Maps the button to 0 when actions are hidden, 1 with no contact, 2 for a contact not yet
     * accepted, and 3 for an accepted contact; for example, a visible profile with a pending
     * contact gives 2.
     */
    private int getContactButtonState(boolean showOtherButtonActions) {
        if (!showOtherButtonActions) {
            return 0;
        }

        if (contact != null) {
            return contact.getStatusEnum() == Contact.Status.accepted ? 3 : 2;
        } else {
            return 1;
        }
    }

    /**
     * For an attendee, getOid() is the contact id, so this compares the user's oid with that
     * contact id.
     */
    private boolean isThisAttendeesOwnProfile() {
        //the user's oid may be empty, so it must not be compared then
        String userOid = User.getInstance().getOid();
        return !TextUtils.isEmpty(userOid) && userOid.equals(getOid());
    }

    /**
     * The cheap checks come first, so stored channels are read only for a signed-in user whose
     * page shows the messaging icon.
     */
    private boolean hasMessages(boolean shouldAddMessagingIcon) {
        return AuthenticationHelper.isAuthenticated() && shouldAddMessagingIcon && hasExchangedMessages();
    }

    /**
     * The receiver is the attendee's messaging id, or the contact's oid when there is no attendee;
     * it scans every stored channel's user list for that id.
     */
    protected boolean hasExchangedMessages() {
        MessagingSubscriptions subs = new MessagingSubscriptions();
        Map<String, MessagingChannel> channels = subs.readChannels();

        String messageReceiverOid = attendee != null ? attendee.getMessagingId() : contact.getOid();
        boolean hasMessages = false;
        for (String channelKey : channels.keySet()) {
            final MessagingChannel channel = channels.get(channelKey);
            for (MessagingUser user : channel.getUsers()) {
                if (user.getOid().equals(messageReceiverOid)) {
                    hasMessages = true;
                    break;
                }
            }
        }
        return hasMessages;
    }

    /**
     * Returns early without a view; otherwise it attaches the adapter, restores scrolling, hides
     * the progress bar and may show the inactive-attendee dialog.
     */
    @Override
    protected void onFinishFetchingAllRelatedObjects() {
        View root = getView();
        if (root == null) {
            return;
        }

        recyclerView = ((RecyclerView)root.findViewById(R.id.view_detail_main_recyclerview));
        // Turning off change animations makes the item change notified in onActivityResult redraw
        // in place instead of cross-fading.
        RecyclerView.ItemAnimator rvItemAnimator = recyclerView.getItemAnimator();
        if (rvItemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator)rvItemAnimator).setSupportsChangeAnimations(false);
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.setVisibility(View.VISIBLE);

        // The saved position is applied only after the layout manager and adapter are set, so it
        // lands on the real content.
        if (listState != null) {
            recyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }

        ProgressBar pb = (ProgressBar) root.findViewById(R.id.view_detail_main_progressbar);
        pb.setVisibility(View.GONE);

        showAttendeeNotYetActiveDialog();
        //whether this is going to be the user's own profile may not be clear at the time onCreateOptionsMenu is called
        ActivityCompat.invalidateOptionsMenu(getActivity());
    }

    /**
     * Shown at most once per event for the user: the one-time preference is set before the dialog
     * is shown, and only when the attendee is unconfirmed and MyStuff is enabled.
     */
    private void showAttendeeNotYetActiveDialog() {
        if (attendee != null && !attendee.isConfirmed()) {
            OpenedEvent openedEvent = new OpenedEvent();
            if (openedEvent.isMyStuffEnabled() && !PreferencesHelper.getBooleanUserOneTimePreferenceForEvent(openedEvent.getOid(),PreferencesHelper.HAS_SHOWN_ATTENDEE_NOT_YET_ACTIVE)) {
                PreferencesHelper.setBooleanUserOneTimePreferenceForEvent(openedEvent.getOid(), PreferencesHelper.HAS_SHOWN_ATTENDEE_NOT_YET_ACTIVE, true);
                AccessDialog.buildDialog(R.string.attendee_detail_inactive_attendee_modal_header, R.string.attendee_detail_inactive_attendee_modal_body, R.string.universal_ok, null)
                        .show(getChildFragmentManager(), "inactive_attendee_dialog_tag");
            }
        }
    }

    @Override
    protected String getDetailContentTitle() {
        return null;
    }

    /**
     * Handles only a successful result for this fragment's request code while the view and adapter
     * exist, then updates just the main section row.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == this.requestCode && getView() != null && adapter != null) {
            // The cast depends on the main section binder being first in the list.
            ContactablePersonMainSectionDataBinder binder = (ContactablePersonMainSectionDataBinder) adapter.getBinderList().get(0);
            // A public profile becomes an accepted contact (3), and any other profile a pending
            // one (2).
            binder.getData().setContactButtonState(getDataModel().isPublic() ? 3 : 2);
            adapter.notifyBinderItemChanged(binder, 0);
        }
    }

    /**
     * Each action first goes through actionRedirected, and it runs here only when that returns
     * false; messaging also requires the user to be on the attendee list, otherwise a toast is
     * shown.
     */
    @Override
    public void bottomButtonClicked(int action) {
        switch (action) {
            case 0: //note
                if (!actionRedirected(SyncableAction.NOTE)) {
                    showDetailEditNotesFragment();
                }
                break;
            case 1: //message
                if (!actionRedirected(SyncableAction.SEND_MESSAGE)) {
                    if (NavigationAccessController.isUserOnAttendeeList()) {
                        prepareAndShowSendMessageFragment();
                    } else {
                        Toast.makeText(getActivity(), R.string.messaging_not_on_attendee_list, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case 2: //contact
                if (!actionRedirected(SyncableAction.SHARE_CONTACT)) {
                    showContactShareFragment();
                }
                break;
            case 3: //meeting
                if (!actionRedirected(SyncableAction.APPOINTMENT)) {
                    showMeetingInviteFragment();
                }
                break;
        }
    }

    /**
     * Looks up the one-to-one channel on the thread pool, then opens the message screen on the
     * main thread only if a channel came back and the fragment is still added.
     */
    private void prepareAndShowSendMessageFragment() {
        final String messageReceiverOid = attendee != null ? attendee.getMessagingId() : contact.getOid();
        new AsyncTask<String, Void, MessagingChannel>() {
            @Override
            protected MessagingChannel doInBackground(String... params) {
                return MessagingRequestor.getChannelForTwoMember(params[0]);
            }

            @Override
            protected void onPostExecute(MessagingChannel channel) {
                // A null channel means the lookup failed, and nothing is shown; nor is anything
                // once the page is closed.
                if (channel != null && isAdded()) {
                    showSendMessageFragment(setupChannelBundle(channel));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, messageReceiverOid);
    }

    /**
     * Returns null for a null channel; otherwise it records the channel name, the receiver id, and
     * whether the receiver and the current user each appear as blockers on the channel.
     */
    final Bundle setupChannelBundle(MessagingChannel messagingChannel) {
        Bundle b = messagingChannel == null ? null : new Bundle();

        if (b != null) {
            String messageReceiverOid = attendee != null ? attendee.getMessagingId() : contact.getOid();
            String userOid = User.getInstance().getOid();
            b.putString("messaging_channel", messagingChannel.getName());
            b.putString("messaging_user", messageReceiverOid);
            b.putBoolean("messaging_blocked", messagingChannel.isBlockedBy(messageReceiverOid));
            b.putBoolean("messaging_blocking", messagingChannel.isBlockedBy(userOid));
        }

        return b;
    }

    /**
     * Replaces this fragment's own container with the message screen and adds it to the back
     * stack, so Back returns to this page; the channel data is nested under a single key.
     */
    protected void showSendMessageFragment(Bundle data) {
        Bundle args = new Bundle();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment frag = new SendMessageFragment();
        args.putBundle("com.pelnenix.extraData", data);
        frag.setArguments(args);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(getId(), frag, "send_message_fragment_tag");
        ft.addToBackStack(null);
        // The lookup may answer after the page went to the background and saved its state.
        ft.commitAllowingStateLoss();
    }

    /**
     * Offers sharing only when no contact with an oid exists yet; the dialog targets this fragment
     * with requestCode so its result arrives in onActivityResult.
     */
    protected void showContactShareFragment() {
        if (contact == null || contact.getOid() == null) {
            ContactShareConfirmDialogFragment dialog = new ContactShareConfirmDialogFragment();
            Bundle args = new Bundle();
            args.putString("attendeeName", getActivity().getTitle().toString());
            args.putString("contactableTableName", getTableName());
            args.putString("attendeeOid", getDataModel().getOid());
            dialog.setArguments(args);
            dialog.setTargetFragment(this, requestCode);
            dialog.show(getFragmentManager(), "contactSharingConfirmDialogTag");
        }
    }

    /**
     * Opens the appointment editor prefilled with the attendee, started from the host activity
     * with its own request code, so this fragment's onActivityResult does not receive that result.
     */
    protected void showMeetingInviteFragment() {
        if (attendee != null) {
            OpenedEvent event = new OpenedEvent();
            JSONObject eventJSON = event.getJSON();
            Bundle extras = new Bundle();
            Date startDate = null;

            try {
                String timeZoneString = eventJSON.getString("time_zone");

                String eventStartTimeString = eventJSON.getString("start_date");
                Date eventStartDateTime = DateUtility.stringToDate(eventStartTimeString, TimeZone.getTimeZone(timeZoneString), "yyyy-MM-dd");
                // Event dates are parsed at midnight in the event's time zone, using the
                // yyyy-MM-dd pattern.
                boolean eventHasNotStarted = System.currentTimeMillis() < eventStartDateTime.getTime();

                String eventEndTimeString = eventJSON.getString("end_date");
                Date eventEndDateTime = DateUtility.stringToDate(eventEndTimeString, TimeZone.getTimeZone(timeZoneString), "yyyy-MM-dd");
                // Adding one day keeps the last event day counted as running: at noon on that day,
                // now is still earlier than the end midnight plus 24 hours.
                boolean eventHasEnded = System.currentTimeMillis() > eventEndDateTime.getTime() + TimeUnit.DAYS.toMillis(1);

                // Before the event the form opens on its first day, after it on its last day, and
                // during it on a start time derived from now.
                if (eventHasNotStarted) {
                    startDate = eventStartDateTime;
                } else if (eventHasEnded) {
                    startDate = eventEndDateTime;
                } else {
                    startDate = DateUtility.getCustomActivityStartDateTime(new Date(System.currentTimeMillis()), TimeZone.getTimeZone(timeZoneString));
                }
            } catch (JSONException e) {
                // missing event dates - ignore exception
            }

            // If the event JSON lacks a date, startDate stays null and the builder receives null.
            Intent appointmentIntent = EditScheduleItemIntentBuilder.newInstance(Event.getSelectedEvent())
                    .extras(extras)
                    .startDate(startDate)
                    .prepopulateAttendee(attendee)
                    .editContext(TrackedParameterContext.ACTION_CONTEXT_DETAIL)
                    .build(getActivity());

            getActivity().startActivityForResult(appointmentIntent, 121);
        }
    }

    /**
     * Reuses the export fragment found by its tag, so repeated taps do not add duplicates; a new
     * one is added with this person's oid before the export starts.
     */
    private void exportContact() {
        ContactExportHandlerFragment exportFragment = (ContactExportHandlerFragment) getFragmentManager().findFragmentByTag(ContactExportHandlerFragment.TAG);
        if (exportFragment == null) {
            exportFragment = new ContactExportHandlerFragment();
            Bundle args = new Bundle();
            args.putString("oid", getOid());
            exportFragment.setArguments(args);
            getFragmentManager().beginTransaction()
                    .add(exportFragment, ContactExportHandlerFragment.TAG)
                    .commit();
        }
        exportFragment.doExport();
    }

    /**
     * Does nothing unless the host activity is a GuideActivity.
     */
    private void showEditProfilePage() {
        if (getActivity() instanceof GuideActivity) {
            ((GuideActivity) getActivity()).showProfileSettings();
        }
    }

}
