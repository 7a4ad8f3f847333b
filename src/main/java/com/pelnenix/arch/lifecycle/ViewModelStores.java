/*
 * Holds view models by string key in a plain HashMap and calls onCleared on every model it drops,
 * whether it is replaced under the same key or removed by clear.
 */
package com.pelnenix.arch.lifecycle;

import java.util.HashMap;
import java.util.Map;

/**
 * The view models a {@link ViewModelHolderFragment} keeps, by key; clearing tells each one it is
 * no longer used.
 */
class ViewModelStores {
    private final Map<String, ViewModel> mViewModels = new HashMap<>();

    ViewModel get(String key) {
        return mViewModels.get(key);
    }

    void put(String key, ViewModel viewModel) {
        ViewModel oldViewModel = mViewModels.put(key, viewModel);
        // HashMap.put returns the model displaced from the same key, and that model is cleared
        // here.
        if (oldViewModel != null) {
            oldViewModel.onCleared();
        }
    }

    void clear() {
        for (ViewModel viewModel : mViewModels.values()) {
            viewModel.onCleared();
        }
        mViewModels.clear();
    }
}
