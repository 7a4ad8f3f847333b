/*
 * Shows a dialog that lists the Android accounts passed in the "accounts" argument and reports the
 * tapped one to a delegate before closing. onCreateDialog reads the array from the fragment
 * arguments and hands it to AccountArrayAdapter, which shows each account's name in a row.
 * onItemClick uses the same array to turn the tapped position back into an Account. setDelegate
 * must be called before a tap for the choice to be reported; without a delegate the dialog just
 * closes. onStart and onStop tell the New Relic ApplicationStateMonitor when the dialog starts and
 * stops.
 */
package com.pelnenix.bearing.client.eventguide.contacts.export;

import android.accounts.Account;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

/**
 * The Class AccountSelectionDialog provides the alertdialog to display the list of accounts.
 */
@Instrumented
public class AccountSelectionDialog extends DialogFragment implements AdapterView.OnItemClickListener, TraceFieldInterface {

  /**
   * View holder for arrayadapter
   */
  private static class ViewHolder {
    TextView text;
  }

  /**
   * The Class AccountArrayAdapter provides the arrayadapter to generate and bind the information to the view.
   */
  private static class AccountArrayAdapter extends ArrayAdapter<Account> {
    /**
     * Holds the same array given to super, so a row position maps to the same Account the adapter
     * reports.
     */
    private Account[] mInfos;
    private LayoutInflater mLayoutInflater;

    public AccountArrayAdapter(Context context, int textViewResourceId, Account[] infos) {
      super(context, textViewResourceId, infos);
      mInfos = infos;
      mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder vh;
      // A recycled row already has its ViewHolder as its tag, so the layout is inflated and the
      // TextView looked up only for new rows.
      if (convertView == null) {
        convertView = mLayoutInflater.inflate(R.layout.choose_account_row, null);
        vh = new ViewHolder();
        vh.text = (TextView) convertView.findViewById(R.id.account_row_text);
        convertView.setTag(vh);
      } else {
        vh = (ViewHolder) convertView.getTag();
      }
      // Only the account name is shown; the account type does not appear in the row.
      vh.text.setText(mInfos[position].name);

      return convertView;
    }
  }


  /** The accounts. */
  private Account[] accounts;

  /** The delegate. */
  private AccountSelectionDelegate delegate;

  /* (non-Javadoc)
   * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
   */
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    LayoutInflater inflater = getActivity().getLayoutInflater();
    View accountListView = inflater.inflate(R.layout.choose_account, null);
    builder.setView(accountListView);
    builder.setTitle(getResources().getString(com.pelnenix.bearing.R.string.universal_action_chooser));

    // The field keeps this array so onItemClick can map a clicked position back to its Account.
    accounts = (Account[]) getArguments().getParcelableArray("accounts");

    ListView lv = (ListView) accountListView.findViewById(android.R.id.list);

    // android.R.layout.simple_list_item_1 is used only by ArrayAdapter's default row view, which
    // the overridden getView replaces with choose_account_row.
    lv.setAdapter(new AccountArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, accounts));

    lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    lv.setTextFilterEnabled(true);
    lv.setOnItemClickListener(this);

    return builder.create();
  }

  /* (non-Javadoc)
   * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The position is a direct index into accounts, because the adapter shows that array in its
    // original order.
    Account account = accounts[position];
    if (delegate != null) {
      delegate.onSelectAccount(account);
    }
    // getDialog can return null, so dismiss is called only when a dialog exists.
    if (getDialog() != null) {
      getDialog().dismiss();
    }

  }

  /**
   * Sets the delegate.
   *
   * @param delegate
   *          the new delegate
   */
  public void setDelegate(AccountSelectionDelegate delegate) {
    this.delegate = delegate;
  }

  /**
   * The Interface AccountSelectionDelegate.
   */
  public interface AccountSelectionDelegate {

    /**
     * On select account.
     *
     * @param account
     *          the account
     */
    public void onSelectAccount(Account account);
  }
  @Override
  public void onStart() {
    super.onStart();
    // Reports the dialog to New Relic as a started activity; onStop below reports the matching
    // stop.
    ApplicationStateMonitor.getInstance().activityStarted();
  }

  @Override
  public void onStop() {
    super.onStop();
    ApplicationStateMonitor.getInstance().activityStopped();
  }
}
