/*
 * Loads contacts from local storage into a list of IContactItem for display. Two flags pick one of
 * three status filters, an optional LIKE search runs over a fixed list of columns, and rows are
 * sorted by upper-cased names. loadWithMore picks the source of the data. Signed-in users in
 * confirmed mode read local rows at once. Other signed-in users first refresh contacts through
 * ContactSharingHandler and then read. Signed-out users get only scanned contacts. The query
 * builders share the whereArgs field, so a clause and its arguments are built in the same call,
 * just before the query that uses them.
 */
package com.pelnenix.bearing.client.eventguide.contacts.viewmodel;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.eventguide.contacts.item.ContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.IContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.PendingContactsHeader;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.BadgeCounter;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsModel extends Model<List<IContactItem>> implements Parcelable {

    private final static String TAG = ContactsModel.class.getSimpleName();

    /**
     * Matches rows whose source column is 'scan'. The padding spaces let it be spliced into larger
     * clauses.
     */
    private static final String ONLY_SCANNED_CONTACTS_WHERE_CLAUSE =
            String.format(" %s == '%s' ", "source", "scan");

    private static final String CONFIRMED_CONTACTS_WHERE_CLAUSE =
            String.format(" %s OR %s == '%s' ", ONLY_SCANNED_CONTACTS_WHERE_CLAUSE, "status", Contact.Status.accepted);

    /**
     * Used in confirmed mode. SQL binds AND tighter than OR, so this matches status accepted, or a
     * null status together with a non-null shared_or_received.
     */
    private static final String ACCEPTED_CONTACTS_WHERE_CLAUSE =
            String.format(" %s = '%s' OR  %s IS NULL and  %s IS NOT NULL",
                    "status", Contact.Status.accepted,
                    "status", "shared_or_received");

    /**
     * Also serves as the base selection of PendingContactsViewModel.
     */
    public static final String PENDING_CONTACTS_WHERE_CLAUSE =
            String.format(" %s == '%s' ", "status", Contact.Status.pending);

    /**
     * Default filter when neither flag is set. MyContactsViewModel reuses it for signed-in users.
     */
    static final String ACCEPTED_OR_REQUESTED_CONTACTS_WHERE_CLAUSE =
            String.format(" (%s == '%s' OR %s == '%s') ", "status", Contact.Status.accepted,
                    "status", Contact.Status.requested);

    /**
     * Accepted or requested contacts that came from a scan. It is used for signed-out users, both
     * here and in MyContactsViewModel.
     */
    static final String SCANNED_CONTACTS_WHERE_CLAUSE =
            String.format("( %s ) AND  ( %s  = '%s' ) ", ACCEPTED_OR_REQUESTED_CONTACTS_WHERE_CLAUSE, "source", "scan");
    
    /**
     * getContacts checks this before loadConfirmedContacts, so if both flags are set, pending
     * wins.
     */
    private boolean loadPendingContacts = false;

    private boolean loadConfirmedContacts = false;

    private String search;

    /**
     * Used here only to refresh contacts before a local reload.
     */
    private ContactSharingHandler handler = new ContactSharingHandler();

    /**
     * Columns joined with OR in a search. The feature flag is read once, when the class is
     * initialized, so later changes to the flag do not alter this list.
     */
    private final static List<String> SEARCH_FIELDS = new ArrayList<>();

    static {
        SEARCH_FIELDS.add("first_name");
        SEARCH_FIELDS.add("last_name");
        SEARCH_FIELDS.add("display_name");
        SEARCH_FIELDS.add("suffix");
        SEARCH_FIELDS.add("job_title");
        SEARCH_FIELDS.add("organization_name");
        SEARCH_FIELDS.add("city");
        SEARCH_FIELDS.add("state");

        if(ApplicationSettings.isFeatureEnabled("custom_attendee_fields")) {
            SEARCH_FIELDS.add("custom_fields_search_data");
        }
    }

    /**
     * Holds one argument per search column, in column order. It is null when the last built query
     * had no search term.
     */
    private String[] whereArgs;

    public void setLoadPendingContacts(boolean loadPendingContacts) {
        this.loadPendingContacts = loadPendingContacts;
    }

    public void setLoadConfirmedContacts(boolean loadConfirmedContacts) {
        this.loadConfirmedContacts = loadConfirmedContacts;
    }

    /**
     * Wraps the status filter in parentheses so an appended search clause cannot split its ORs.
     * Example: with no flags set and term "ann", the query keeps accepted or requested rows where
     * any search column matches, and passes 8 arguments, or 9 when the custom-fields column is
     * enabled.
     */
    private List<Contact> getContacts(String searchTerm) {
        StringBuilder criteriaBuilder = new StringBuilder();

        criteriaBuilder.append("( ");
        if (loadPendingContacts) {
            criteriaBuilder.append(PENDING_CONTACTS_WHERE_CLAUSE);
        } else if (loadConfirmedContacts){
            criteriaBuilder.append(ACCEPTED_CONTACTS_WHERE_CLAUSE);
        } else {
            criteriaBuilder.append(ACCEPTED_OR_REQUESTED_CONTACTS_WHERE_CLAUSE);
        }
        criteriaBuilder.append(") ");

        // Reset before the search check, so a query without a term does not reuse arguments from
        // an earlier search.
        this.whereArgs = null;

        if (!TextUtils.isEmpty(searchTerm)) {
            criteriaBuilder
                    .append(" and (")
                    .append(getContactSearchWhereClause(searchTerm))
                    .append(") ");
        }

        // Nulls become empty strings before joining. For example, first "Ann", last null and
        // suffix null sort under "ANN".
        String orderBy =
                "(COALESCE(UPPER(first_name),'') || " +
                "COALESCE(UPPER(last_name),'') || " +
                "COALESCE(UPPER(suffix),'')" +
                ") ASC";
        return Contact.findByCriteria(Contact.class, criteriaBuilder.toString(), whereArgs, orderBy);
    }

    private void addContacts(List<Contact> contacts) {
        for (Contact contact : contacts) {
            data.add(new ContactItem(contact));
        }
    }

    public ContactsModel() {
    }

    /**
     * Rebuilds the item list from a Parcel that writeToParcel produced.
     */
    public ContactsModel(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Display items in order. When present, the pending header sits at index 0, so positions
     * passed to getItem include it.
     */
    private final List<IContactItem> data = new ArrayList<IContactItem>();

    public List<IContactItem> getData() {
        return data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public IContactItem getItem(int position) {
        return data.get(position);
    }

    /**
     * Does nothing while a load is already running. Each branch ends in didFinishLoad, through
     * loadData or loadScannedContacts.
     */
    @Override
    public void loadWithMore(boolean more) {
        if (ModelState.loading != getState()) {
            didStartLoad();

            HttpClientResultCallback delegate = new HttpClientResultCallback() {

                @Override
                public void didStartRequest() {
                }

                @Override
                public void didFinishRequest(int resultCode, HttpHeaders headers, Object responseObject) {
                    // ONLY load if the user hasn't left the Event guide.
                    if (Event.getSelectedEvent() != null) {
                        loadData();
                    }
                }

                // A failed refresh still shows whatever contacts are already stored locally.
                @Override
                public void didFinishWithError(HubError error) {
                    loadData();
                }
            };

            // Confirmed mode skips the refresh and reads local rows straight away.
            if(AuthenticationHelper.isAuthenticated()) {
                if(loadConfirmedContacts) {
                    loadData();
                } else {
                    handler.refreshContacts(delegate);
                }
            } else {
                loadScannedContacts();
            }
        }
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);

        // Items are read in the order writeToParcel wrote them, after the superclass state. They
        // are appended to data.
        Parcelable[] list = in.readParcelableArray(IContactItem.class.getClassLoader());
        List<Parcelable> parcList = Arrays.asList(list);

        // add all the items you need to
        for(Parcelable parc : parcList) {
            data.add((IContactItem)parc);
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The superclass state must come first, to match readFromParcel.
        super.writeToParcel(parcel, i);

        IContactItem[] list = data.toArray(new IContactItem[0]);

        parcel.writeParcelableArray(list, i);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ContactsModel> CREATOR =
            new Parcelable.Creator<ContactsModel>() {
        public ContactsModel createFromParcel(Parcel in) {
            return new ContactsModel(in);
        }
        public ContactsModel[] newArray(int size) {
            return new ContactsModel[size];
        }
    };

    /**
     * Same search and sort as getContacts, but fixed to accepted or requested contacts from a
     * scan. It overwrites whereArgs.
     */
    public List<Contact> getQRScannedContacts(String nameSearch) {
        StringBuilder criteriaBuilder = new StringBuilder();

        criteriaBuilder.append(SCANNED_CONTACTS_WHERE_CLAUSE);

        this.whereArgs = null;

        if (!TextUtils.isEmpty(nameSearch)) {
            criteriaBuilder
                    .append(" and (")
                    .append(getContactSearchWhereClause(nameSearch))
                    .append(") ");
        }

        String orderBy =
                "(COALESCE(UPPER(first_name),'') || " +
                        "COALESCE(UPPER(last_name),'') || " +
                        "COALESCE(UPPER(suffix),'')" +
                        ") ASC";

        return Contact.findByCriteria(Contact.class, criteriaBuilder.toString(), whereArgs, orderBy);
    }

    /**
     * Returns null, and leaves whereArgs untouched, when the term is empty. Callers only call it
     * after checking for an empty term.
     */
    protected String getContactSearchWhereClause(String searchTerm){

        String fieldName;
        String comparableTerm;

        StringBuilder selectionBuilder = null;
        String whereClause = null;

        if (!TextUtils.isEmpty(searchTerm)) {
            selectionBuilder = new StringBuilder();
            whereArgs = new String[SEARCH_FIELDS.size()];

            for (int current = 0; current < SEARCH_FIELDS.size(); current++) {
                fieldName = SEARCH_FIELDS.get(current);
                comparableTerm = searchTerm;

                if (selectionBuilder.length() > 0) {
                    selectionBuilder.append(" OR ");
                }

                selectionBuilder.append(fieldName).append(DatabaseQueryHelper.getBoundedLikeStatement());
                whereArgs[current] = DatabaseQueryHelper.getBoundedLikeValue(comparableTerm);
            }

            whereClause = selectionBuilder.toString();
        }

        return whereClause;
    }

    /**
     * Counts pending rows in the contacts table directly. It returns 0 when the query gives no
     * rows.
     */
    public int getPendingContactsCount() {

        int rowCount = 0;

        String query = String.format("select count(*) as %s from %s where %s = '%s' ",
                "row_count", "contacts", "status", Contact.Status.pending);

        List<ContentValues> results = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(query);

        if (results.size() > 0) {
            rowCount = results.get(0).getAsInteger("row_count");
        }

        return rowCount;
    }

    public boolean hasPendingContacts() {
        return getPendingContactsCount() > 0;
    }


    /**
     * Rebuilds the list from scratch, so repeated loads do not stack duplicates.
     */
    protected void loadData() {

        data.clear();

        // The pending header appears only in the default mode and only when at least one pending
        // contact exists. It is added before the contacts so it lands at index 0. Its badge text
        // comes from a second count query.
        if (!loadConfirmedContacts) {
            // Pending Header
            if (hasPendingContacts() && !loadPendingContacts) {
                int count = getPendingContactsCount();
                data.add(new PendingContactsHeader(BadgeCounter.getCountString(count)));
            }
        }

        // Contacts
        addContacts(getContacts(search));

        // Called only after the list is complete, so listeners see the full data.
        didFinishLoad();
    }

    /**
     * Path for signed-out users: scanned contacts only, with no pending header.
     */
    protected void loadScannedContacts() {

        data.clear();

        // Contacts
        addContacts(getQRScannedContacts(search));

        didFinishLoad();
    }

    @Override
    public boolean isEmpty() {
        return data.isEmpty();
    }

    /**
     * True only while the state is loading or needsReload.
     */
    @Override
    public boolean hasMore() {
        boolean hasMore = false;

        if ((getState() != ModelState.error) && (getState() == ModelState.loading || getState() == ModelState.needsReload)) {
            hasMore = true;
        }

        return hasMore;
    }
}
