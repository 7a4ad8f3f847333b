/*
 * Shows the user's confirmed contacts as a multi-select list and exports the chosen ones, or all
 * of them when none are chosen, into the device account passed in the fragment arguments. A
 * ContactExportListItemSelectionHandler holds the selection. It is saved with the instance state
 * and calls back into this fragment on each toggle and on confirmation. The export button runs
 * doExport, which checks the account and the selection and then shows a confirmation dialog. The
 * dialog's confirm button requests the WRITE_CONTACTS permission. Once it is granted, the export
 * either goes through the selection handler or calls exportContacts directly, which hands the oids
 * to a ContactExportTask on a background executor.
 */
package com.pelnenix.bearing.client.eventguide.contacts.export;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.contacts.ContactImageBinder;
import com.pelnenix.bearing.client.eventguide.contacts.item.ContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.IContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.view.adapter.ContactsExportDataSourceAdapter;
import com.pelnenix.bearing.client.eventguide.contacts.viewmodel.ContactsModel;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;
import com.pelnenix.bearing.client.multiselect.AListItemMultiSelectHandler;
import com.pelnenix.bearing.client.multiselect.ContactExportListItemSelectionHandler;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionDelegate;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.StyledMaterialButton;
import com.pelnenix.view.util.AnimationUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Registered in onCreate as the callback of its own selection handler, so onToggleSelection and
 * onConfirmAction are reached through that handler.
 */
public class ContactListExportFragment extends ListViewFragment implements AListItemMultiSelectHandler.ListSelectionCallback {
    private static final String TAG = ContactListExportFragment.class.getSimpleName();
    private static final String ALERT_DIALOG_TAG = TAG + "AlertDialog";

    /**
     * Read from the arguments in onCreate; when it is null, doExport refuses with a toast and goes
     * no further.
     */
    Account selectedAccount;
    ContactsAPIHandler contactsAPIHandler = new ContactsAPIHandler();

    private ContactsModel model;

    /**
     * An empty selection means "export every contact in the model", which matches the "export all"
     * label that resetSelectionCount shows for a count of zero.
     */
    private ContactExportListItemSelectionHandler exportSelectionHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedAccount = getSelectedAccount();
        if (savedInstanceState != null) {
            // Restoring the parcelled handler keeps the user's picks across recreation; a new
            // handler is built only when nothing was saved.
            exportSelectionHandler = savedInstanceState.getParcelable("export_selection");
        }
        if (exportSelectionHandler == null) {
            exportSelectionHandler = new ContactExportListItemSelectionHandler();
        }
        // Set on both paths because a restored handler must have its callback pointed at this new
        // fragment instance.
        exportSelectionHandler.setCallback(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        restoreContactExportHandler();
    }

    private void restoreContactExportHandler() {
        if (getActivity() != null) {
            // A confirmation dialog found under ALERT_DIALOG_TAG after recreation gets a new
            // ExportDialogOnClickListener, an inner instance bound to this fragment, so confirming
            // acts on the current fragment.
            Fragment dialog = getActivity().getSupportFragmentManager().findFragmentByTag(ALERT_DIALOG_TAG);
            if (dialog != null && dialog instanceof AlertDialogFragment) {
                AlertDialogFragment alertDialog = (AlertDialogFragment) dialog;
                ExportDialogOnClickListener confirmExportDialogOnClickListener = new ExportDialogOnClickListener();
                alertDialog.setDelegate(confirmExportDialogOnClickListener);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(getString(R.string.contacts_my_contacts_title));
        logMetricPageView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.pelnenix.appRlu4oSX2JZ.R.layout.view_contacts_export_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedState){
        super.onViewCreated(view, savedState);
        // The button bar slides in only on first creation, not again after a restore.
        if (savedState == null) {
            animateButtonBar();
        }
        // Multiple-choice mode lets onListItemClick check several rows, and unfocusable items let
        // row taps reach onListItemClick.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        getListView().setItemsCanFocus(false);
        setupDataSource(savedState);

        StyledMaterialButton exportBtn = view.findViewById(com.pelnenix.appRlu4oSX2JZ.R.id.cc_my_contacts_export_confirm_button);
        if (exportBtn != null) {
            exportBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doExport();
                }
            });
            // Sets the initial button label from the selection size, which may be non-zero when
            // the handler was restored.
            resetSelectionCount();
            StyledMaterialButton cancelBtn = view.findViewById(com.pelnenix.appRlu4oSX2JZ.R.id.cc_my_contacts_export_cancel_button);
            if (cancelBtn != null) {
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        returnToContactsList();
                    }
                });
            }
        }
    }

    protected void returnToContactsList() {
        // Popping the back stack after the activity has saved its state throws
        // IllegalStateException, so nothing is done while the app is in the background.
        if (ApplicationDelegate.isForegrounded()) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    public void doExport() {
        // The account check comes first, so a missing account is reported even when the selection
        // is also empty.
        if (selectedAccount == null) {
            Toast.makeText(getActivity(),  R.string.contacts_my_contacts_export_select_an_account_message, Toast.LENGTH_SHORT).show();
        } else {
            List<String> selection = getSelectedContactOids();
            if (selection == null || selection.isEmpty()) {
                Toast.makeText(getActivity(), R.string.contacts_my_contacts_export_no_contacts_selected_message, Toast.LENGTH_SHORT).show();
            } else {
                // With nothing picked and 5 contact items in the model, getSelectedContactOids
                // returns all 5 oids, and the dialog title uses the plural form for 5.
                showConfirmSelectionDialog(selection.size());
            }
        }
    }

    protected void exportContacts() {
        // A detached fragment has no activity for the toast or the task, so only an error is
        // logged.
        if (isDetached()) {
            CCLogger.error(TAG, "exportContacts: called to export contacts but fragment is detached!");
        } else {
            // The selection is read again here because the dialog and the permission request sit
            // between doExport and this call.
            List<String> selection = getSelectedContactOids();
            if (selection == null || selection.isEmpty()) {
                Toast.makeText(getActivity(), R.string.contacts_my_contacts_export_no_contacts_selected_message, Toast.LENGTH_SHORT).show();
            } else {
                String[] selectedOids = new String[selection.size()];
                selection.toArray(selectedOids);
                // THREAD_POOL_EXECUTOR runs the task in parallel with other AsyncTasks instead of
                // queuing it on the default serial executor.
                new ContactExportTask(ContactListExportFragment.this)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedOids);
            }
        }
    }

    protected void showFailureMessage() {
        // Uses the context from ApplicationDelegate rather than getActivity(), which is null once
        // the fragment is detached.
        Toast.makeText(ApplicationDelegate.getContext(), R.string.contacts_my_contacts_export_failure_message, Toast.LENGTH_SHORT).show();
    }

    private void showConfirmSelectionDialog(int numberSelected) {
        // getQuantityString picks the plural form from numberSelected and also formats that number
        // into the title.
        AlertDialogFragment confirmSelectionDialog = AlertDialogFragment.buildDialog(
            getResources().getQuantityString(com.pelnenix.appRlu4oSX2JZ.R.plurals.contact_export_multiple_confirm_account_dialog_title, numberSelected, numberSelected),
            getResources().getString(R.string.contacts_my_contacts_export_confirm_multiple_message),
            getResources().getString(R.string.universal_confirm),
            getResources().getString(R.string.universal_cancel),
            new ExportDialogOnClickListener());
        confirmSelectionDialog.setCustomTitleView(com.pelnenix.appRlu4oSX2JZ.R.layout._long_dialog_title);
        // The tag is what restoreContactExportHandler searches for after recreation.
        confirmSelectionDialog.show(getFragmentManager(), ALERT_DIALOG_TAG);
    }

    final void showDuplicateContactView(List<String> duplicateContactOids) {
        if (ApplicationDelegate.isForegrounded()) {
            Bundle conID = new Bundle();
            conID.putParcelable("selectedAccount", selectedAccount);
            // The casts require ArrayList instances; getContactOids builds its result as an
            // ArrayList, and a null selection is stored as null.
            conID.putStringArrayList("duplicateOids", (ArrayList<String>) duplicateContactOids);
            conID.putStringArrayList("selectedOids", (ArrayList<String>) getSelectedContactOids());

            DuplicateContactListExportFragment duplicateContactListExportFragment = new DuplicateContactListExportFragment();
            duplicateContactListExportFragment.setArguments(conID);

            // Replacing this fragment's container and adding the transaction to the back stack
            // means Back returns to this list with its selection intact.
            getActivity().getSupportFragmentManager().beginTransaction()
                .replace(this.getId(), duplicateContactListExportFragment, "custom_list_fragment_tag")
                .addToBackStack(null)
                .commit();
        }
    }

    private List<String> getSelectedContactOids() {
        Collection<IContactItem> contactItems;
        // The fallback to all model data is what makes an empty selection export everything.
        if (exportSelectionHandler.isEmpty()) {
            contactItems = model.getData();
        } else {
            contactItems = exportSelectionHandler.getSelectedItems();
        }
        return getContactOids(contactItems);
    }

    /**
     * Only ContactItem entries contribute oids, and other IContactItem types are skipped. The
     * result is null for null or empty input but can be an empty list when no entry is a
     * ContactItem, and callers check for both.
     */
    protected List<String> getContactOids(Collection<IContactItem> contacts) {
        List<String> selectedOids;
        if (contacts != null && !contacts.isEmpty()) {
            selectedOids = new ArrayList<>();
            for( IContactItem contactItem : contacts) {
                if (contactItem instanceof ContactItem) {
                    ContactItem contact = (ContactItem)contactItem;
                    selectedOids.add(contact.getContact().getOid());
                }
            }
        } else {
            selectedOids = null;
        }
        return selectedOids;
    }

    @Override
    public void setNoDataResourceForModel() {
        String emptyText = getString(R.string.contacts_my_contacts_export_empty_contacts_message);
        setNoDataMessage(android.R.id.empty, emptyText);
    }

    /**
     * Saves the keys "model" and "export_selection", which setupDataSource and onCreate read back.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("model", model);
        outState.putParcelable("export_selection", exportSelectionHandler);
        super.onSaveInstanceState(outState);
    }

    private Account getSelectedAccount() {
        return getArguments() == null ? null : (Account) getArguments().getParcelable("selectedAccount");
    }

    @Override
    public void setupDataSourceWithParameters() {
        // Do nothing
    }

    @Override
    protected void setupDataSource(Bundle intentExtras) {
        // A model parcelled by onSaveInstanceState is reused; otherwise a fresh one is created.
        if (intentExtras != null) {
            model = (ContactsModel) intentExtras.getParcelable("model");
        }

        if (model == null) {
            model = new ContactsModel();
        }

        // Only confirmed contacts are listed; pending ones are excluded from export.
        model.setLoadConfirmedContacts(true);
        model.setLoadPendingContacts(false);

        ImageBinder imageBinder = new ContactImageBinder(com.pelnenix.appRlu4oSX2JZ.R.id.list_item_async_image);
        model.addDelegate(new IModelDelegate() {
            public void modelDidStartLoad(IModel model) {
                // Clears the empty-list text when a load starts, so the "no contacts" message does
                // not show while data is still arriving.
                setNoDataMessage(android.R.id.empty, null);
            }

            public void modelDidCancelLoad(IModel model) {
            }

            public void modelDidFinishLoad(IModel model) {
            }
        });

        ContactsExportDataSourceAdapter contactsDataSourceAdapter = new ContactsExportDataSourceAdapter(getActivity(), imageBinder);
        BitmapHandlerFactory hFac = new BitmapHandlerFactory(getActivity());
        hFac.setDefaultLoadable(com.pelnenix.appRlu4oSX2JZ.R.drawable.ic_list_contact);
        contactsDataSourceAdapter.setHandler(hFac.getListBitmapHandler());
        contactsDataSourceAdapter.setModel(this.model);
        // The adapter's delegate is this fragment, the same object that implements the selection
        // callback.
        contactsDataSourceAdapter.setDelegate(this);

        setListAdapter(contactsDataSourceAdapter);
        this.model.loadWithMore(false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The checked state is read back from the handler after toggling rather than flipped
        // locally, so the row's checkmark always follows the handler.
        IContactItem contactItem = this.model.getItem(position);
        exportSelectionHandler.toggleSelection(contactItem);
        boolean itemWasSelected = exportSelectionHandler.containsItem(contactItem);
        l.setItemChecked(position, itemWasSelected);
    }

    public void logMetricPageView() {
        if (getActivity() != null && getActivity().getTitle() != null) {
            // The activity title is added to the metrics values only when one is set; the page
            // view is logged either way.
            getMetricsStringValues().put(TrackedParameterType.VIEW_TITLE, getActivity().getTitle().toString());
        }
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_LIST, null, getArguments(), getMetricsStringValues());
    }

    private void animateButtonBar() {
        // Uses getView(), so it must run after the view exists, as it does from onViewCreated.
        View slideInView = getView().findViewById(com.pelnenix.appRlu4oSX2JZ.R.id.cc_my_contacts_export_button_container);
        Animation slideUpAnimation = AnimationUtil.getSlideUpAnimation(new SlideUpAnimationListener(slideInView));
        slideInView.setAnimation(slideUpAnimation);
    }

    @Override
    public void onConfirmAction() {
        exportContacts();
    }

    @Override
    public void onToggleSelection() {
        resetSelectionCount();
    }

    private void resetSelectionCount() {
        // A count of 0 gives the "export all" text; a count of 3 formats 3 into the "export
        // selected" string.
        int newCount = exportSelectionHandler.size();
        StyledMaterialButton exportBtn = getView().findViewById(com.pelnenix.appRlu4oSX2JZ.R.id.cc_my_contacts_export_confirm_button);
        if (exportBtn != null) {
            if (newCount == 0) {
                exportBtn.setText(getResources().getString(R.string.contacts_my_contacts_export_all));
            } else {
                exportBtn.setText(getResources().getString(R.string.contacts_my_contacts_export_selected, newCount));
            }
        }
    }

    /**
     * Does nothing when the host activity is not a ManagedPermissionActivity, because the export
     * runs only after the permission callback.
     */
    private class ExportDialogOnClickListener extends AlertDialogFragment.DialogOnClickListener {
        @Override
        public void doPositiveClick(AlertDialogFragment dialog) {
            Activity activity = getActivity();
            if (activity instanceof ManagedPermissionActivity) {
                Context context = getContext();
                String writeContacts = android.Manifest.permission.WRITE_CONTACTS;
                ((ManagedPermissionActivity)activity).getPermissionManager().requestPermission(32, writeContacts, new PermissionDelegate(context, writeContacts) {
                    @Override
                    public void onPermissionGranted() {
                        // With picks present, the export goes through the selection handler, whose
                        // callback is this fragment. With none, exportContacts runs directly and
                        // exports the whole list.
                        if (exportSelectionHandler.size() > 0) {
                            exportSelectionHandler.confirmListSelection();
                        } else {
                            exportContacts();
                        }
                    }
                });
            }
        }
    }

    /**
     * Static so that it keeps no reference to the fragment, only to the animated view.
     */
    private static class SlideUpAnimationListener implements Animation.AnimationListener {

        private View layout;

        public SlideUpAnimationListener(View layout) {
            this.layout = layout;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // do nothing
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Clearing the animation at the end detaches it from the button bar once the slide-in
            // finishes.
            layout.clearAnimation();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // do nothing
        }
    }
}
