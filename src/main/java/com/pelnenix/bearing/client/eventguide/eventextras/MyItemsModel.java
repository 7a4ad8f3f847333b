/*
 * Builds the "My Items" section of the side navigation as an ordered list of entries, each with a
 * title, a drawable and an nx URL. My Schedule, My Contacts and My Notes always appear; the other
 * entries depend on event features, the user's role, app settings or stored travel attachments.
 * When an event is given, the constructor wires content-URI observers and a local broadcast
 * receiver so that data changes refresh the contacts, invitations and messages badges or reload
 * the whole list. The section's expanded state is stored per event under the "isMyItemsExpanded"
 * preference.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.contacts.viewmodel.ContactsModel;
import com.pelnenix.bearing.client.eventguide.invitations.model.Invitation;
import com.pelnenix.bearing.client.eventguide.messaging.PendingNotificationsCount;
import com.pelnenix.bearing.client.eventguide.traveldata.model.contentprovider.AttachmentsContentProvider;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.EventContentProvider;

class MyItemsModel extends BadgeableNavigationItemsModel {
        
        private static final String TAG = MyItemsModel.class.getSimpleName();

        /**
         * Field initializers run after the super(...) call, so this lookup only happens once the
         * superclass constructor has finished.
         */
        private final String eventExtrasSection = this.getResources().getString(R.string.side_nav_my_items_title);
        
        /**
         * Every observer and receiver below is registered only when event is non-null; without an
         * event the badges change only through updateAllBadges and the list only through explicit
         * reloads.
         */
        MyItemsModel(Resources resources, Event event, UriChangeObserver dataChangeObserver, LocalBroadcastManager broadcastManager ) {
            super(resources, event, dataChangeObserver, broadcastManager);
            
            //Add the necessary Observers
            if (event != null) {
                Uri contactsUri = EventContentProvider.buildEntityUri(event, "contacts").build();
                // Any change under the event's contacts URI recomputes the pending-contacts badge
                // and does not rebuild the list.
                this.addUriObserver(contactsUri, new UriChangeObserver.ChangeObserver() {
                    @Override
                    public void onChange(Uri changedUri) {
                        updateContactsBadgeView();
                    }
                });
                
                // Schedule item invitees changes also update the invitations badge.
                Uri invitationsUri = EventContentProvider.buildListUri(event, "invitations").build();
                // One observer instance is registered on two URIs, so a change to either
                // invitations or schedule-item invitees runs the same invitations badge refresh.
                UriChangeObserver.ChangeObserver invitationsObserver = new UriChangeObserver.ChangeObserver() {
                    @Override
                    public void onChange(Uri changedUri) {
                        updateInvitationsBadgeView();
                    }
                };
                
                this.addUriObserver(invitationsUri, invitationsObserver);
                Uri scheduleItemInviteesUri = EventContentProvider.buildEntityUri(event, "schedule-item-invitees").build();
                this.addUriObserver(scheduleItemInviteesUri, invitationsObserver);
                
                //This BroadcastReceiver registers the intent broadcast when a message is received/read and updates the
                //badge.
                this.addBroadcastReceiver(broadcastManager, "com.pelnenix.unreadMessages", new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        updateMessagesBadgeView();
                    }
                });
                
                //Observes changes to the attachments and reloads the list
                Uri uri = AttachmentsContentProvider.getUri(event.getOid()).build();
                // Attachment changes reload the whole list rather than a badge, because
                // showMyTravel decides from the stored travel attachments whether the My Travel
                // entry exists at all.
                this.addUriObserver(uri, new UriChangeObserver.ChangeObserver() {
                    @Override
                    public void onChange(Uri changedUri) {
                       asyncLoadWithMore();
                    }
                });
            }
        }
        
        @Override
        public void onCollapsed() {
            super.onCollapsed();
            if (this.getEvent() != null) {
                // Stored per event oid, so each event remembers its own state; with no event
                // nothing is written.
                PreferencesHelper.setBooleanPreferenceForEvent(this.getEvent().getOid(), "isMyItemsExpanded", false);
            }
        }
        
        @Override
        public void onExpanded() {
            super.onExpanded();
            if (this.getEvent() != null) {
                PreferencesHelper.setBooleanPreferenceForEvent(this.getEvent().getOid(), "isMyItemsExpanded", true);
            }
        }
        
        /**
         * With no event there is no key to read, so the section reports itself as expanded.
         */
        @Override
        public boolean getExpandedState() {
            if (this.getEvent() != null) {
                return PreferencesHelper.getBooleanPreferenceForEvent(this.getEvent().getOid(), "isMyItemsExpanded");
            }
            return true;
        }

        @Override
        public String getSectionTitle() {
            return this.eventExtrasSection;
        }

        @Override
        protected NavigationItemsModel.Builder loadWithMore() {
            final NavigationItemsModel.Builder listBuilder = new NavigationItemsModel.Builder();
            CompassUriBuilder builder = null;
            if (this.showLeadScanning()) {
                builder = new CompassUriBuilder();
                builder.encodedPath("nx://leadsList");
                listBuilder.buildListItem(this.getLeadScanningTitle(), com.pelnenix.appRlu4oSX2JZ.R.drawable.leadretrieval, builder.toString());
            }
            if (this.showActivityFeedItem()) {
                builder = new CompassUriBuilder();
                builder.encodedPath("nx://eventCompass");
                listBuilder.buildListItem(this.getActivityFeedTitle(), com.pelnenix.appRlu4oSX2JZ.R.drawable.activityfeed, builder.toString());
            }
            
            // My Schedule is added unconditionally; its URL is also the key the invitations badge
            // task uses.
            builder = new CompassUriBuilder();
            builder.encodedPath("nx://mySchedule");
            listBuilder.buildListItem(this.getMyScheduleTitle(), com.pelnenix.appRlu4oSX2JZ.R.drawable.myschedule, builder.toString());
            
            if (this.showMessaging()) {
                builder = new CompassUriBuilder();
                builder.encodedPath("nx://inbox");
                listBuilder.buildListItem(this.getMyMessagesTitle(), com.pelnenix.appRlu4oSX2JZ.R.drawable.mymessages, builder.toString());
            }
            
            builder = this.createContactsUriBuilder();
            listBuilder.buildListItem(this.getMyContactsTitle(), com.pelnenix.appRlu4oSX2JZ.R.drawable.mycontacts, builder.toString());
            
            // My Notes
            builder = new CompassUriBuilder();
            builder.encodedPath("nx://notes");
            // The notes screen receives its list title through the "listName" query parameter,
            // taken from the same string resource as getMyNotesTitle.
            builder.appendQueryParameter("listName", this.getResources().getString(R.string.side_nav_my_items_my_notes));
            listBuilder.buildListItem(this.getMyNotesTitle(), com.pelnenix.appRlu4oSX2JZ.R.drawable.mynotes, builder.toString());
            
            if (this.showMyTravel()) {
                builder = new CompassUriBuilder();
                builder.encodedPath("nx://travelData");
                listBuilder.buildListItem(this.getMyTravelTitle(), com.pelnenix.appRlu4oSX2JZ.R.drawable.my_travel_icon, builder.toString());
            }
            
            return listBuilder;
        }
        
        private boolean showMessaging() {
            return this.getEvent() != null && this.getEvent().featureEnabled(Event.Feature.MESSAGING);
        }
        
        /**
         * Does not depend on the event: the entry is shown only when the activity feed is not
         * already a launch item in the event guide and the opened event's default home is not
         * "activity_feed".
         */
        private boolean showActivityFeedItem() {
            OpenedEvent openedEvent = new OpenedEvent();
            return  !LaunchItem.isActivityFeedInEventGuide() && !"activity_feed".equals(openedEvent.getDefaultHome());
        }
        
        /**
         * All three must hold: an event exists, it has lead scanning enabled, and the current user
         * is a lead gatherer for the selected event.
         */
        private boolean showLeadScanning() {
            return this.getEvent() != null && this.getEvent().featureEnabled(Event.Feature.LEAD_SCANNING) 
                    && User.getInstance().isLeadGathererForSelectedEvent();
        }

        /**
         * Runs a content-resolver query each time the list is built, so the result follows the
         * current attachments. For example, the global "travel_data" feature on plus two
         * "traveldata; v1" attachments for the event gives a count of 2 and shows the entry; zero
         * rows, a null cursor, no event or the feature off all leave it hidden.
         */
        private boolean showMyTravel() {
            boolean showMyTravel = false;
            
            if (ApplicationSettings.isFeatureEnabled("travel_data") && this.getEvent() != null) {
                ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
                
                int count = 0;
                
                Cursor cursor = null;
                try {
                    cursor = AttachmentsContentProvider.defaultQuery(resolver, this.getEvent().getOid(), "traveldata; v1", false);
                    
                    if (cursor != null) {
                        count = cursor.getCount();
                    }
                } finally {
                    // The finally block closes the cursor even if getCount throws, so no cursor is
                    // left open.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                
                if (count > 0) {
                    showMyTravel = true;
                }
            }
            
            return showMyTravel;
        }
        
        /**
         * Creates a uri builder pointing to the contacts screen.
         */
        private CompassUriBuilder createContactsUriBuilder() {
            CompassUriBuilder builder = new CompassUriBuilder();
            builder.encodedPath("nx://contacts");
            builder.appendQueryParameter("listName", this.getResources().getString(R.string.side_nav_my_items_my_contacts));
            builder.appendQueryParameter("contactsList", "acceptedContacts");
            return builder;
        }

        @Override
        protected void updateAllBadges() {
            super.updateAllBadges();
            this.updateContactsBadgeView();
            this.updateInvitationsBadgeView();
            this.updateMessagesBadgeView();
        }

        
        private void updateContactsBadgeView() {
            new BadgeUpdateTask("nx://contacts") {

                @Override
                protected Integer doInBackground(final Void... voids) {
                    if (MyItemsModel.this.getEvent() == null) {
                        return 0; // No event so no contacts and no badge
                    }
                    
                    ContactsModel contactsModel = new ContactsModel();
                    return contactsModel.getPendingContactsCount();
                }
            }.execute();
        }
        
        private void updateMessagesBadgeView() {
            new BadgeUpdateTask("nx://inbox") {

                @Override
                protected Integer doInBackground(final Void... voids) {
                    PendingNotificationsCount notificationsCount = PendingNotificationsCount.getInstance();
                    // The aggregate is narrowed to int with a plain cast before it is returned as
                    // the badge count.
                    return (int) notificationsCount.aggregate();
                }
            }.execute();
        }
        
        private void updateInvitationsBadgeView() {
            
            // Checked through the static Event.isFeatureEnabled, not on this model's event. When
            // the feature is off no task runs and the My Schedule badge is left as it was.
            if (Event.isFeatureEnabled(Event.Feature.ATTENDEE_APPOINTMENTS)) {
                 new BadgeUpdateTask("nx://mySchedule") {

                    @Override
                    protected Integer doInBackground(final Void... voids) {
                        return Invitation.getBadgeCount();
                    }
                }.execute();
            }
        }
        
        /**
         * When resources are null the English literal is used instead, so the title getters never
         * throw for lack of resources.
         */
        private String getSafeTitle(int stringId, String defaultTitle) {
            Resources resources = this.getResources();
            return resources != null ? resources.getString(stringId) : defaultTitle;
        }
        
        private String getLeadScanningTitle() {
            return this.getSafeTitle(R.string.side_nav_my_items_lead_scanning, "Lead Scanning");
        }

        private String getActivityFeedTitle() {
            return this.getSafeTitle(R.string.side_nav_my_items_activity_feed, "Activity Feed");
        }

        private String getMyScheduleTitle() {
            return this.getSafeTitle(R.string.side_nav_my_items_my_schedule, "My Schedule");
        }

        private String getMyMessagesTitle() {
            return this.getSafeTitle(R.string.side_nav_my_items_my_messages, "My Messages");
        }

        private String getMyContactsTitle() {
            return this.getSafeTitle(R.string.side_nav_my_items_my_contacts, "My Contacts");
        }

        private String getMyNotesTitle() {
            return this.getSafeTitle(R.string.side_nav_my_items_my_notes, "My Notes");
        }       
        
        private String getMyTravelTitle() {
            return this.getSafeTitle(R.string.side_nav_my_items_my_travel, "My Travel");
        }      
    }
