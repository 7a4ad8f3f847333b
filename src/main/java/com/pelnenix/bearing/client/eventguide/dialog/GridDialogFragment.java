/*
 * Shows a titled dialog whose body is a grid of icon and text cells and reports which cell was
 * tapped. buildDialog checks that the two arrays match and stores the title, texts, icons and
 * column count in the fragment arguments. onCreateDialog reads them back, so the dialog can be
 * rebuilt from its arguments alone when the fragment is recreated. Each cell is bound by a
 * SimpleAdapter, and a tap forwards its position to the delegate and closes the dialog, while
 * onStart and onStop report visibility to the New Relic ApplicationStateMonitor.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@Instrumented
public class GridDialogFragment extends DialogFragment implements TraceFieldInterface {

  /**
   * Trace holder needed by TraceFieldInterface for the New Relic instrumentation.
   */
  public Trace _nr_trace;

  public void _nr_setTrace(Trace trace) {
    _nr_trace = trace;
  }

  /**
   * Argument keys written by buildDialog and read back by onCreateDialog.
   */
  private static String DIALOG_TITLE = "dialogTitle";
  private static String TEXTS_ARRAY = "textsArray";
  private static String ICONS_RESOURCE_ARRAY = "iconsResourceArray";
  private static String NUM_OF_COLUMNS = "numOfColumns";

  /**
   * Not stored in the arguments, so a recreated fragment has no delegate until it is set again.
   */
  private GridDialogOnItemClickListenerDelegate gridItemClickDelegate;

  public GridDialogOnItemClickListenerDelegate getDialogOnClickDelegate() {
    return gridItemClickDelegate;
  }

  public void setDialogOnClickDelegate(GridDialogOnItemClickListenerDelegate delegate) {
    gridItemClickDelegate = delegate;
  }

  public interface GridDialogOnItemClickListenerDelegate {
   public void onItemClick(int id);
  }

  public static GridDialogFragment buildDialog(String title, String[] texts, int[] iconsResource, int columns) throws IllegalArgumentException{
    // icons[i] is read for each text, so the lengths must match; 3 texts with 2 icons throws here,
    // and a null array throws NullPointerException on length.
    if(texts.length!=iconsResource.length){
      throw new IllegalArgumentException("texts array size not equals to icons array size");
    }

    Bundle bundle = new Bundle();
    bundle.putString(DIALOG_TITLE,title);
    bundle.putStringArray(TEXTS_ARRAY,texts);
    bundle.putIntArray(ICONS_RESOURCE_ARRAY,iconsResource);
    bundle.putInt(NUM_OF_COLUMNS,columns);
    GridDialogFragment gridDialogFragment = new GridDialogFragment();
    gridDialogFragment.setArguments(bundle);

    return gridDialogFragment;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    String title = getArguments().getString(DIALOG_TITLE);
    String[] texts = getArguments().getStringArray(TEXTS_ARRAY);
    int[] icons = getArguments().getIntArray(ICONS_RESOURCE_ARRAY);
    int columns = getArguments().getInt(NUM_OF_COLUMNS);

    builder.setTitle(title);

    GridView gridView = (GridView) getActivity().getLayoutInflater().inflate(R.layout.grid_dialog_fragment,null);

    List<HashMap<String,String>> dataset = new ArrayList<>();

    for(int i=0;i<texts.length;i++) {
      HashMap<String, String> element = new HashMap<>();
      // SimpleAdapter treats a numeric string bound to an ImageView as a drawable resource id, so
      // the id is stored as text.
      element.put("icon",Integer.toString(icons[i]));
      element.put("text",texts[i]);
      dataset.add(element);
    }

    String[] from = {"icon", "text"};

    gridView.setNumColumns(columns);

    // The from keys map in order onto each cell's image view and text view.
    ListAdapter adapter = new SimpleAdapter(getActivity(),dataset,R.layout.grid_dialog_base_item,from, new int[]{R.id.grid_element_image, R.id.grid_element_text});
    gridView.setAdapter(adapter);


    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Without a delegate, a tap does nothing and the dialog stays open.
        if(getDialogOnClickDelegate()!=null){
          getDialogOnClickDelegate().onItemClick(position);
          dismiss();
        }
      }
    });

    builder.setView(gridView);

    return builder.create();
  }

  public void show(FragmentManager supportFragmentManager) {
    FragmentTransaction ft = supportFragmentManager.beginTransaction();
    // The "alertDialog" tag is also used by ListDialogFragment, so while any fragment with that
    // tag is present this one is not shown.
    Fragment frag = supportFragmentManager.findFragmentByTag("alertDialog");
    if (frag == null) {
      this.show(ft,"alertDialog");
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    ApplicationStateMonitor.getInstance().activityStarted();
  }

  @Override
  public void onStop() {
    super.onStop();
    ApplicationStateMonitor.getInstance().activityStopped();
  }
}
