package com.pelnenix.arch.lifecycle;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

/**
 * A fragment that retains a {@link ViewModelStores} which is used by activities and fragments to keep track of
 * the ViewModel list. Instances of this fragment are created and added to an activity by the {@link #getViewModel(FragmentManager, Class)}.
 */
@Instrumented
public final class ViewModelHolderFragment extends Fragment implements TraceFieldInterface {
    private static final String FRAGMENT_TAG = ViewModelHolderFragment.class.getCanonicalName();

    /**
     * View models cached for this Fragment view.
     */
    private ViewModelStores mViewModelStores;

    public ViewModelHolderFragment() {
        mViewModelStores = new ViewModelStores();
        // Keep this fragment across configuration changes.
        setRetainInstance(true);
    }

    /**
     * Returns the cached view model of this class, creating and attaching the holder fragment on
     * first use.
     */
    public static <T extends ViewModel> T getViewModel(FragmentManager fm, Class<T> modelClass) {
        ViewModelHolderFragment viewModelHolderFragment = (ViewModelHolderFragment) fm
                .findFragmentByTag(FRAGMENT_TAG);
        if (viewModelHolderFragment == null) {
            // Create fragment
            viewModelHolderFragment = new ViewModelHolderFragment();
            // State loss is allowed so this can run after the host has saved its state.
            fm.beginTransaction().add(viewModelHolderFragment, FRAGMENT_TAG)
                    .commitAllowingStateLoss();
            // Runs the add immediately so a second call before the next frame finds the fragment
            // by tag instead of adding a duplicate.
            fm.executePendingTransactions();
        }
        return viewModelHolderFragment.get(modelClass);
    }

    /**
     * Clears the cached view models.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mViewModelStores.clear();
    }

    /**
     * View models are keyed by canonical class name and created through the public no-argument
     * constructor.
     */
    private <T extends ViewModel> T get(Class<T> modelClass){
        String canonicalName = modelClass.getCanonicalName();
        if (canonicalName == null) {
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
        }

        T oldViewModel = (T)mViewModelStores.get(canonicalName);
        // A stored object of another class under the same key is not returned; a new instance
        // replaces it.
        if (modelClass.isInstance(oldViewModel)) {
            return oldViewModel;
        }

        if(oldViewModel != null) {
            CCLogger.warn(FRAGMENT_TAG, "attempt to retrive different viewModel class from the same key");
        }

        T viewModel;

        try {
            viewModel = modelClass.newInstance();
        } catch (java.lang.InstantiationException | IllegalAccessException e) {
            // Classes without an accessible no-argument constructor fail here at runtime.
            throw new RuntimeException("Cannot create an instance of " + modelClass, e);
        }

        // Replaces any view model of a different class stored under the same key.
        mViewModelStores.put(canonicalName, viewModel);
        return viewModel;
    }

    @Override
    public void _nr_setTrace(Trace trace) {
        // Trace is not kept by this fragment.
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
