/*
 * Lists the contacts whose export to a Google account would create duplicates, and lets the user
 * decide, one by one or all at once, whether to skip or duplicate each before the export runs. The
 * fragment arguments supply the account and two oid lists. DuplicateResolutionManager loads those
 * into an unresolved-duplicates list and an export list. buildData turns the unresolved contacts
 * into sorted row maps held by DuplicatesModel and shown through a SimpleAdapter. Row taps toggle
 * selection in the select handler, both buttons route to the manager's onClick, and once nothing
 * is unresolved a background task exports the contacts and pops the back stack.
 */
package com.pelnenix.bearing.client.eventguide.contacts.export;

import android.accounts.Account;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.multiselect.AListItemMultiSelectHandler;
import com.pelnenix.bearing.client.multiselect.ContactDuplicateMultiSelectHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.StyledMaterialButton;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A multi-select list of the contacts that would be duplicated by the export.
 */
public class DuplicateContactListExportFragment extends ListViewFragment implements AListItemMultiSelectHandler.ListSelectionCallback {
  private static final String TAG = DuplicateContactListExportFragment.class.getSimpleName();

  /**
   * Rebuilt on every setupDataSource call; its list is the same one handed to the adapter, so list
   * positions index straight into it.
   */
  private DuplicatesModel model;
  private ContactDuplicateMultiSelectHandler selectHandler;
  /**
   * Package-private so the inner classes can reach it; it is also the click listener for both
   * buttons.
   */
  DuplicateResolutionManager resolutionManager;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A fresh start reads the fragment arguments, while recreation restores the saved handler and
    // manager so decisions already made survive.
    if (savedInstanceState == null) {
      selectHandler = new ContactDuplicateMultiSelectHandler();
      resolutionManager = new DuplicateResolutionManager(getSelectedAccount(), getSelectedOids(), getDuplicateOids());
    }
    else {
      selectHandler = savedInstanceState.getParcelable("selectHandler");
      resolutionManager = new DuplicateResolutionManager(savedInstanceState.getBundle(DuplicateResolutionManager.class.getSimpleName()));
    }
    // Set after either branch so that every toggle calls back into onToggleSelection and refreshes
    // the button labels.
    selectHandler.setCallback(this);
  }

  @Override
  public void onStart() {
    super.onStart();
    setTitle(getString(R.string.contacts_my_contacts_export_duplicate_contact_title));
    logMetricPageView();
    // The message starts blank; setNoDataResourceForModel supplies the real text.
    setNoDataMessage(android.R.id.empty, "");
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable("selectHandler", selectHandler);
    // The key must match the one read back in onCreate.
    outState.putBundle(DuplicateResolutionManager.class.getSimpleName(), resolutionManager.toBundle());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View contactLayout = inflater.inflate(R.layout.view_duplicate_contacts_export_layout, container, false);
    return contactLayout;
  }

  @Override
  public void onViewCreated(final View view, final Bundle savedState) {
    super.onViewCreated(view, savedState);
    // setupDataSource ignores its argument and builds rows from resolutionManager, so onCreate
    // must already have created the manager.
    setupDataSource(savedState);

    final StyledMaterialButton skip = (StyledMaterialButton) view.findViewById(R.id.cc_my_contacts_export_duplicate_skip_button);
    // Both buttons share one listener, which tells them apart by view id.
    skip.setOnClickListener(resolutionManager);
    final StyledMaterialButton duplicate = (StyledMaterialButton) view.findViewById(R.id.cc_my_contacts_export_duplicate_duplicate_button);
    duplicate.setOnClickListener(resolutionManager);
    // Brings the labels in line with any selection restored in onCreate.
    resetSelectionCount();
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    final Map<String, String> item = model.getItem(position);
    // The row map's hidden "oid" maps the row back to its Contact; the lookup returns null if the
    // oid is empty or no longer unresolved.
    final Contact contact = resolutionManager.getUnresolvedByOid(item.get("oid"));

    selectHandler.toggleSelection(contact);
    // The handler's state after the toggle is mirrored onto both the row view and the ListView
    // check state.
    final boolean selected = selectHandler.containsItem(contact);
    v.setSelected(selected);
    l.setItemChecked(position, selected);
  }

  @Override
  protected void setupDataSource(final Bundle intentExtras) {
    // Each call rebuilds from the current unresolved list and replaces the adapter, which is how
    // onClick removes resolved rows.
    model = new DuplicatesModel(buildData());
    final String[] from = {"title", "subtitle"};
    final SimpleAdapter adapter = new SimpleAdapter(getActivity(), model.getData(), R.layout.list_item_contact_duplicate,
        from, new int[]{R.id.list_item_title, R.id.list_item_subtitle});
    setListAdapter(adapter);
  }

  @Override
  public void onConfirmAction() {
  }

  @Override
  public void onToggleSelection() {
    // Called by the select handler after each toggle.
    resetSelectionCount();
  }

  /**
   * Returns null when there are no arguments or the key is absent.
   */
  private Account getSelectedAccount() {
    Account selected = null;
    if (getArguments() != null) {
      final Bundle extras = getArguments();
      if (extras.containsKey("selectedAccount")) {
        selected = extras.getParcelable("selectedAccount");
      }
    }
    return selected;
  }

  /**
   * Returns null when there are no arguments or the key is absent; the result goes straight to
   * findByCriteria.
   */
  private List<String> extractBundledList(final String key) {
    ArrayList<String> list = null;
    if (getArguments() != null) {
      final Bundle extras = getArguments();
      if (extras.containsKey(key)) {
        list = extras.getStringArrayList(key);
      }
    }
    return list;
  }

  private List<String> getDuplicateOids() {
    return extractBundledList("duplicateOids");
  }

  private List<String> getSelectedOids() {
    return extractBundledList("selectedOids");
  }

  /**
   * Gathers the oids of every contact marked for export; with none, it returns to the list without
   * starting a task.
   */
  private void doExport() {
    final List<Contact> contacts = resolutionManager.getContactsToExport();
    final int contactCount = contacts.size();
    final String[] ids = new String[contactCount];
    for (int i = 0 ; i < contactCount ; i++) {
      ids[i] = contacts.get(i).getOid();
    }

    if (ids.length > 0) {
      final AsyncTask<String, Void, Boolean> exportContactsTask = new AsyncTask<String, Void, Boolean>() {

        @Override
        protected Boolean doInBackground(final String... ids) {
          // Only IOException is turned into a false result; other exceptions are not caught here.
          boolean success = true;
          try {
            // The account name selects the target Google account; ids are the array passed to
            // executeOnExecutor.
            GoogleContactsUtil.exportContacts(resolutionManager.getAccount().name, ids);
          }
          catch (final IOException e) {
            success = false;
            e.printStackTrace();
          }
          return success;
        }

        @Override
        protected void onPostExecute(final Boolean aBoolean) {
          // On success or failure the screen is left; failure first shows a toast.
          if (aBoolean) {
            returnToContactsList();
          }
          else {
            showFailureMessage();
          }
        }
      };
      // Runs on the shared thread pool through the New Relic wrapper rather than on the serial
      // default executor.
      AsyncTaskInstrumentation.executeOnExecutor(exportContactsTask, AsyncTask.THREAD_POOL_EXECUTOR, ids);
    }
    else {
      returnToContactsList();
    }
  }

  final void returnToContactsList() {
    // Navigation happens only while the app is foregrounded; otherwise the fragment stays where it
    // is.
    if (ApplicationDelegate.isForegrounded()) {
      final FragmentManager fragmentManager = getFragmentManager();
      if (fragmentManager != null) {
        String tag = null;
        // The scan runs from the bottom entry upward and stops at the first name containing the
        // marker; an inclusive pop then removes that entry and everything above it. For example,
        // with entries [a, x_custom_list_fragment_tag, b, c] the loop stops at index 1 and entries
        // 1 to 3 are popped. When nothing matches, tag keeps the last name examined.
        final int backStackCount = fragmentManager.getBackStackEntryCount();
        // pop back to the custom list entry in the back stack.
        for (int i = 0 ; i < backStackCount ; i++) {
          final FragmentManager.BackStackEntry backStackEntryAt = getFragmentManager().getBackStackEntryAt(i);
          tag = backStackEntryAt.getName();
          if (!TextUtils.isEmpty(tag) && tag.contains("custom_list_fragment_tag")) {
            break;
          }
        }
        fragmentManager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
      }
    }
  }

  final void showFailureMessage() {
    // Uses the application context so the toast can outlive this fragment as it is popped.
    Toast.makeText(ApplicationDelegate.getContext(), R.string.contacts_my_contacts_export_failure_message, Toast.LENGTH_SHORT).show();
    returnToContactsList();
  }

  private void resetSelectionCount() {
    final int newCount = selectHandler.size();
    final View view = getView();
    if (view != null) {
      final Button dup = (Button) getView().findViewById(R.id.cc_my_contacts_export_duplicate_duplicate_button);
      final Button skip = (Button) view.findViewById(R.id.cc_my_contacts_export_duplicate_skip_button);
      // Zero selected shows the "all" labels, matching onClick, where an empty selection resolves
      // every unresolved contact.
      if (newCount == 0) { // reset to default value.
        dup.setText(getResources().getString(R.string.contacts_my_contacts_export_duplicate_contact_duplicate_all));
        skip.setText(getResources().getString(R.string.contacts_my_contacts_export_duplicate_contact_skip_all));
      }
      else {
        // The count fills the format argument, e.g. 3 selected gives the "selected" labels with 3.
        dup.setText(getResources().getString(R.string.contacts_my_contacts_export_duplicate_contact_duplicate_selected, newCount));
        skip.setText(getResources().getString(R.string.contacts_my_contacts_export_duplicate_contact_skip_selected, newCount));
      }
    }
  }

  private ArrayList<Map<String, String>> buildData() {
    final ArrayList<Map<String, String>> contacts = new ArrayList<Map<String, String>>();
    final List<Contact> duplicates = resolutionManager.getUnresolvedDuplicates();
    for (final Contact duplicate : duplicates) {
      contacts.add(putData(duplicate.fullNameWithSuffix(), duplicate.getDisplayEmail(), duplicate.getOid()));
    }

    // Rows are ordered by display name, ignoring case.
    Collections.sort(contacts, new Comparator<Map<String, String>>() {
      @Override
      public int compare(Map<String, String> lhs, Map<String, String> rhs) {
        return lhs.get("title").compareToIgnoreCase(rhs.get("title"));
      }
    });
    return contacts;
  }

  /**
   * "title" and "subtitle" bind to the row views through the adapter's from array; "oid" is not
   * shown and only maps clicks back to contacts.
   */
  private HashMap<String, String> putData(final String name, final String email, final String oid) {
    HashMap<String, String> item = new HashMap<String, String>();
    item.put("title", name);
    item.put("subtitle", email);
    item.put("oid", oid);
    return item;
  }

  @Override
  public void setNoDataResourceForModel() {
    setNoDataMessage(android.R.id.empty, getString(R.string.contacts_my_contacts_export_empty_contacts_message));
  }

  /**
   * The view title is recorded only when the fragment is attached and the activity has a title.
   */
  public void logMetricPageView() {
    final Activity activity = getActivity();
    if (activity != null) {
      if (activity.getTitle() != null) {
        getMetricsStringValues().put(TrackedParameterType.VIEW_TITLE, activity.getTitle().toString());
      }
    }

    AnalyticsEngine.pageViewed(
        TrackedActionType.EVENT_PAGE_VIEWED,
        TrackedParameterType.VIEW_TYPE_LIST,
        null, getArguments(), getMetricsStringValues());
  }

  class DuplicatesModel {

    private final ArrayList<Map<String, String>> data;

    public DuplicatesModel(final ArrayList<Map<String, String>> data) {
      this.data = data;
    }

    public Map<String, String> getItem(final int position) {
      return data.get(position);
    }

    public ArrayList<Map<String, String>> getData() {
      return data;
    }
  }

  /**
   * Holds the export decisions: each contact leaves unresolvedDuplicates either dropped by skip or
   * appended to contactsToExport by duplicate.
   */
  class DuplicateResolutionManager implements View.OnClickListener {

    private Account account;
    private List<Contact> unresolvedDuplicates;
    private final List<Contact> contactsToExport;

    public DuplicateResolutionManager(final Account account, final List<String> selectedOids,
        final List<String> duplicateOids) {
      this.account = account;
      // The duplicate list comes from duplicateOids alone, without being intersected with the
      // selection.
      unresolvedDuplicates = SyncObject.findByCriteria(Contact.class, "oid", duplicateOids);
      contactsToExport = new ArrayList<Contact>();
      final List<Contact> selected = SyncObject.findByCriteria(Contact.class, "oid", selectedOids);
      // Selected contacts that are not duplicates go straight to export. For example, selected {A,
      // B, C} with duplicates {B} gives export [A, C] and unresolved [B].
      for (final Contact c: selected) {
        if (!unresolvedDuplicates.contains(c)) {
          contactsToExport.add(c);
        }
      }
    }

    /**
     * Restores state written by toBundle, using the same keys.
     */
    public DuplicateResolutionManager(final Bundle bundle) {
      account = bundle.getParcelable("selectedAccount");
      unresolvedDuplicates = bundle.getParcelableArrayList("unresolved");
      contactsToExport = bundle.getParcelableArrayList("toExport");
    }

    public Bundle toBundle() {
      final Bundle bundle = new Bundle();
      bundle.putParcelable("selectedAccount", account);
      // The casts require both lists to be ArrayList at runtime; contactsToExport is constructed
      // as one.
      bundle.putParcelableArrayList("unresolved", (ArrayList<Contact>) unresolvedDuplicates);
      bundle.putParcelableArrayList("toExport", (ArrayList<Contact>) contactsToExport);
      return bundle;
    }

    @Override
    public void onClick(final View v) {
      final Collection<Contact> items = selectHandler.getSelectedItems();
      if (R.id.cc_my_contacts_export_duplicate_skip_button == v.getId()) {
        // An empty selection means "apply to all". Clearing items afterwards leaves the loop below
        // nothing to do.
        if (items.isEmpty()) {
          skipAll();
          items.clear();
        }
        for (final Contact item : items) {
          skip(item);
        }
      }
      else if (R.id.cc_my_contacts_export_duplicate_duplicate_button == v.getId()) {
        if (items.isEmpty()) {
          duplicateAll();
          items.clear();
        }

        for (final Contact item : items) {
          duplicate(item);
        }
      }
      // After each action the selection is emptied, so the labels revert to their "all" form.
      selectHandler.clear();
      resetSelectionCount();
      // The export runs only once every duplicate has been decided; otherwise the list is rebuilt
      // with the remaining ones.
      if (getUnresolvedDuplicates().isEmpty()) {
        doExport();
      }
      else {
        setupDataSource(null);
      }
    }

    private void skipAll() {
      // Iterates a copy because skip removes from unresolvedDuplicates, and removing from the list
      // being iterated would throw ConcurrentModificationException.
      final List<Contact> unproccessed = new ArrayList<Contact>(unresolvedDuplicates);
      Iterator<Contact> iter = unproccessed.iterator();
      while (iter.hasNext()) {
        skip(iter.next());
      }
    }

    private void duplicateAll() {
      // Works on a copy for the same reason as skipAll.
      final List<Contact> unproccessed = new ArrayList<Contact>(unresolvedDuplicates);
      Iterator<Contact> iter = unproccessed.iterator();
      while (iter.hasNext()) {
        duplicate(iter.next());
      }
    }

    /**
     * Don't export this contact into google
     */
    public void skip(final Contact contact) {
      // A contact that is not present is only logged.
      if (!unresolvedDuplicates.remove(contact)) {
        CCLogger.warn(TAG, "skip: did not contain contact="+contact);
      }
    }

    /**
     * Export this contact into google
     */
    public void duplicate(final Contact contact) {
      unresolvedDuplicates.remove(contact);
      // The membership check keeps a contact from being exported twice if it is duplicated again.
      if (!contactsToExport.contains(contact)) {
        contactsToExport.add(contact);
      }
    }

    public List<Contact> getUnresolvedDuplicates() {
      return unresolvedDuplicates;
    }

    /**
     * A linear scan that returns the first contact whose oid matches exactly, or null.
     */
    public Contact getUnresolvedByOid(final String oid) {
      if (!TextUtils.isEmpty(oid)) {
        final List<Contact> unresolvedDuplicates = getUnresolvedDuplicates();
        for (final Contact contact : unresolvedDuplicates) {
          if (contact.getOid().equals(oid)) {
            return contact;
          }
        }
      }
      return null;
    }

    public List<Contact> getContactsToExport() {
      return contactsToExport;
    }

    public Account getAccount() {
      return account;
    }
  }
}
