/*
 * A factory packs the module name, the initial properties and the start flag into the fragment's
 * arguments, which the platform keeps across recreation. The view made for the fragment is always
 * an empty FrameLayout, whatever those arguments say.
 */
package com.pelnenix.bearing.react;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Hosts the React Native application of one module for a ReactActivity. No JavaScript runtime
 * runs here (the bridge is a stand-in), so the view stays empty and the activity is driven by its
 * native modules' broadcasts alone.
 */
public class ReactFragment extends Fragment {

    /**
     * These are the argument keys; getInstance is the only place shown that writes them.
     */
    private static final String ARG_MODULE_NAME = "module_name";
    private static final String ARG_INITIAL_PROPERTIES = "initial_properties";
    private static final String ARG_START_REACT_APPLICATION = "start_react_application";

    /**
     * @param moduleName            the name the JavaScript application is registered under
     * @param initialProperties     the properties handed to it, may be null
     * @param startReactApplication whether the application starts when the view is made
     */
    public static ReactFragment getInstance(String moduleName, Bundle initialProperties, boolean startReactApplication) {
        Bundle args = new Bundle();
        args.putString(ARG_MODULE_NAME, moduleName);
        // A null bundle is stored as null, so a reader of this key must expect no initial
        // properties.
        args.putBundle(ARG_INITIAL_PROPERTIES, initialProperties);
        args.putBoolean(ARG_START_REACT_APPLICATION, startReactApplication);
        ReactFragment fragment = new ReactFragment();
        // The values go into arguments instead of constructor parameters, because the system
        // recreates a fragment with its no-argument constructor and restores only its arguments.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is built from the inflater's context, so it gets the theme of the hosting
        // activity.
        return new FrameLayout(inflater.getContext());
    }

    /**
     * Would show React Native's developer menu; the stand-in has none.
     */
    public void showMenu() {
    }
}
