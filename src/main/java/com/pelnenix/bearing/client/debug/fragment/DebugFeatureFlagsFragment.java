/*
 * Builds a list of check boxes when the view is created. The first is a master box for overriding,
 * followed by one box per name in debugFeatureNames, each checked from DebugApplicationSettings.
 * Every toggle writes the new value through DebugApplicationSettings and saves it right away, so
 * leaving the screen applies nothing further.
 */
package com.pelnenix.bearing.client.debug.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.DebugApplicationSettings;

/**
 * Debug feature flags screen (nx://debugFeatureFlags): turns the overriding on or off and sets each
 * overridable flag (DebugApplicationSettings); every change is saved at once.
 */
public class DebugFeatureFlagsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_debug_items, container, false);
        ((TextView) view.findViewById(R.id.debug_text)).setText(R.string.debug_feature_flags_title);
        ViewGroup items = (ViewGroup) view.findViewById(R.id.debug_items);
        // The master box gets a null flag, which its listener reads as the override switch.
        items.addView(checkBox(null, getString(R.string.debug_feature_flags_override), DebugApplicationSettings.getOverrideFlags()));
        for (String flag : DebugApplicationSettings.debugFeatureNames) {
            // The flag name doubles as the label.
            items.addView(checkBox(flag, flag, DebugApplicationSettings.isOverriddenFeatureEnabled(flag)));
        }
        return view;
    }

    /**
     * A box for one flag, or for the overriding itself when flag is null.
     */
    private CheckBox checkBox(final String flag, String label, boolean checked) {
        CheckBox box = new CheckBox(getActivity());
        box.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        box.setText(label);
        box.setChecked(checked);
        // The listener is set after setChecked, so filling in the current value does not trigger a
        // save.
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if (flag == null) {
                    DebugApplicationSettings.setOverrideFlags(isChecked);
                } else {
                    DebugApplicationSettings.overrideFeatureFlag(flag, isChecked);
                }
                // Saved after each toggle, whichever branch ran.
                DebugApplicationSettings.save();
            }
        });
        return box;
    }
}
