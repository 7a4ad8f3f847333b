/*
 * Shows a titled list dialog in one of three choice modes and forwards item taps to an optional
 * delegate. buildDialog resolves resource ids through the application context when given ids, then
 * stores the title, items and choice mode ordinal in the fragment arguments. onCreateDialog
 * rebuilds the dialog from those arguments: NONE gives a plain list, SINGLE_CHOICE a radio list,
 * and both pass the tapped index to doSingleChoiceClick. show and the start and stop hooks use the
 * shared "alertDialog" tag and the New Relic ApplicationStateMonitor.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

@Instrumented
public class ListDialogFragment extends DialogFragment implements TraceFieldInterface {
  /**
   * Abstract with a no-op default, so subclasses override only the callback they need.
   */
  public abstract static class ListDialogOnClickListenerDelegate {
    public void doSingleChoiceClick(ListDialogFragment dialog, int which) {}
  }

  public static enum ChoiceMode {
    NONE, SINGLE_CHOICE, MULTI_CHOICE
  }

  /**
   * Trace holder needed by TraceFieldInterface for the New Relic instrumentation.
   */
  public Trace _nr_trace;

  public void _nr_setTrace(Trace trace) {
    _nr_trace = trace;
  }

  private ListDialogOnClickListenerDelegate listItemClickDelegate;

  public ListDialogOnClickListenerDelegate getDialogOnClickDelegate() {
    return listItemClickDelegate;
  }

  public void setDialogOnClickDelegate(ListDialogOnClickListenerDelegate delegate) {
    listItemClickDelegate = delegate;
  }

  /**
   * The strings are resolved at once, so the dialog keeps the text of the locale active at build
   * time.
   */
  public static ListDialogFragment buildDialog(int titleId, int itemsId, ChoiceMode choiceMode) {
    Context context = ApplicationDelegate.getContext();
    String title = context.getString(titleId);
    String[] items = context.getResources().getStringArray(itemsId);
    return ListDialogFragment.buildDialog(title, items, choiceMode);
  }

  public static ListDialogFragment buildDialog(String title, String[] items, ChoiceMode choiceMode) {
    Bundle bundle = buildArguments(title, items, choiceMode);

    ListDialogFragment listDialogFragment = new ListDialogFragment();
    listDialogFragment.setArguments(bundle);

    return listDialogFragment;
  }

  private static Bundle buildArguments(String title, String[] items, ChoiceMode choiceMode) {
    Bundle bundle = new Bundle();
    bundle.putString("title", title);
    bundle.putStringArray("items", items);
    // Stored as an ordinal and read back with values()[ordinal], so reordering the enum constants
    // changes what a stored value means.
    bundle.putInt("choiceMode", choiceMode.ordinal());
    return bundle;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    String title = getArguments().getString("title");
    String[] items = getArguments().getStringArray("items");
    // A missing value falls back to 0, which is NONE.
    int choiceModeValue = getArguments().getInt("choiceMode", 0);
    ChoiceMode choiceMode = ChoiceMode.values()[choiceModeValue];

    builder.setTitle(title);

    if (choiceMode == ChoiceMode.NONE) {
      builder.setItems(items, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          if (getDialogOnClickDelegate() != null) {
            getDialogOnClickDelegate().doSingleChoiceClick(ListDialogFragment.this, which);
          }
        }
      });
    } else if (choiceMode == ChoiceMode.SINGLE_CHOICE) {
      // Item 0 starts checked; a single-choice list does not close on a tap, and the delegate
      // receives the fragment so it can dismiss it.
      builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          if (getDialogOnClickDelegate() != null) {
            getDialogOnClickDelegate().doSingleChoiceClick(ListDialogFragment.this, which);
          }
        }
      });
    }

    return builder.create();
  }

  public void show(FragmentManager supportFragmentManager) {
    FragmentTransaction ft = supportFragmentManager.beginTransaction();
    // A dialog is not shown while any fragment tagged "alertDialog" exists, which stops duplicates
    // from stacking.
    Fragment frag = supportFragmentManager.findFragmentByTag("alertDialog");
    if (frag == null) {
      this.show(ft,"alertDialog");
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Reports the dialog's visibility to the New Relic monitor, paired with activityStopped in
    // onStop.
    ApplicationStateMonitor.getInstance().activityStarted();
  }

  @Override
  public void onStop() {
    super.onStop();
    ApplicationStateMonitor.getInstance().activityStopped();
  }
}
