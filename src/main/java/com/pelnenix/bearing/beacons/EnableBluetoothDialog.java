/*
 * Builds a dialog that asks the user to turn Bluetooth on and then asks for coarse location so
 * beacon monitoring can begin. onCreateDialog chooses the buttons from the adapter state, and
 * either confirming button leads into getPermission, whose delegate starts BeaconMonitoringService
 * once the permission is granted. onStart and onStop report the dialog's visibility to the New
 * Relic application state monitor.
 */
package com.pelnenix.bearing.beacons;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionDelegate;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

/**
 * Dialog for enabling bluetooth (ble) features. Offers to turn bluetooth on when it is off, then requests
 * the location permission needed to start beacon monitoring.
 */
@Instrumented
public class EnableBluetoothDialog extends DialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.bluetooth_custom_event_experience_title));
        builder.setMessage(getString(R.string.bluetooth_custom_event_experience));
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        // A device with no adapter falls to the else branch along with one whose adapter is
        // already on, so it gets the "got it" button too.
        if (bt != null && !bt.isEnabled())
        {
            builder.setPositiveButton(getString(R.string.enable_bluetooth), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // The adapter is fetched again at click time; it was non-null when the dialog
                    // was built. enable() returns before the radio is on, so the permission
                    // request below runs without waiting for Bluetooth to finish starting.
                    BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
                    bt.enable();

                    getPermission();
                }
            });
            // A null listener means "no thanks" only dismisses the dialog, with no permission
            // request and no monitoring start.
            builder.setNegativeButton(ApplicationDelegate.getContext().getString(R.string.no_thanks), null);
        }
        else
        {   // Show them the good news if BT is already on.
            builder.setNegativeButton(ApplicationDelegate.getContext().getString(R.string.got_it),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            getPermission();
                        }
                    });
        }

        return builder.create();
    }

    private void getPermission()
    {
        // The delegate acts only on a grant, and the active event handed to the service is looked
        // up when the grant arrives, not when the dialog was built.
        final PermissionDelegate delegate = new PermissionDelegate(getActivity(), "android.permission.ACCESS_COARSE_LOCATION")
        {
            @Override
            public void onPermissionGranted()
            {
                BeaconMonitoringService.startService(ApplicationDelegate.getContext(), "dialog prompted",
                        ActiveEventHelper.getActiveEvent(EnableBluetoothDialog.this));
            }
        };

        // Only a ManagedPermissionActivity host can route the request (code 33); under any other
        // host this method does nothing.
        if (getActivity() instanceof ManagedPermissionActivity)
            ((ManagedPermissionActivity)getActivity()).getPermissionManager().requestPermission(33, "android.permission.ACCESS_COARSE_LOCATION", delegate);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
