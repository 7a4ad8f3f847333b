package com.pelnenix.bearing.client.global.model.list;

import android.os.Parcel;
import android.util.Log;

import com.pelnenix.util.MemoryChecker;

import java.lang.ref.WeakReference;
import java.util.Vector;

/**
 * A generic Model class
 */
public abstract class Model<T> implements IModel {
    private static final String TAG = Model.class.getSimpleName();

    /**
     * An enum representing all available request states for the model
     */
    public static enum ModelState {
        empty,
        needsReload,
        loading,
        loaded,
        error
    }

    /**
     * A new model starts as needsReload, so the first caller sees that a load is required.
     */
    private ModelState _state = ModelState.needsReload;

    /**
     * Returns the state of the model
     *
     * @return ModelState
     */
    public ModelState getState() {
        return _state;
    }

    /**
     * Sets the state of the model
     *
     * @param state
     */
    protected void setState(ModelState state) {
        _state = state;
    }

    /**
     * Alerts all delegates that a load has started and sets the state to loading
     */
    public void didStartLoad() {
        _state = ModelState.loading;
        // Delegates are held weakly; a collected delegate yields null and is skipped rather than
        // removed.
        for (WeakReference<IModelDelegate> ref : delegateRefs) {
            IModelDelegate delegate = ref.get();
            if (delegate != null) {
                delegate.modelDidStartLoad(this);
            }
        }
    }

    /**
     * Alerts all delegates that a load has finished and sets the state to loaded
     */
    public void didFinishLoad() {
        _state = ModelState.loaded;
        for (WeakReference<IModelDelegate> ref : new Vector<WeakReference<IModelDelegate>>(delegateRefs)) {
            IModelDelegate delegate = ref.get();
            if (delegate != null) {
                delegate.modelDidFinishLoad(this);
            }
        }
    }

    /**
     * Alerts all delegates that a load has been cancelled.  Sets the state to needsReload
     */
    public void didCancelLoad() {
        // A cancelled load returns to needsReload, not to its previous state, so the next caller
        // reloads.
        _state = ModelState.needsReload;
        for (WeakReference<IModelDelegate> ref : delegateRefs) {
            IModelDelegate delegate = ref.get();
            if (delegate != null) {
                delegate.modelDidCancelLoad(this);
            }
        }
    }

    abstract public Object getItem(int position);
    abstract public int getCount();
    abstract public void loadWithMore(boolean more);

    private final Vector<WeakReference<IModelDelegate>> delegateRefs = new Vector<WeakReference<IModelDelegate>>();

    /**
     * Returns a vector of all of the model's delegates
     *
     * @return The delegates of this model.
     */
    protected Vector<WeakReference<IModelDelegate>> getDelegates() {
        return delegateRefs;
    }

    /**
     * Adds a delegate as a listener to updates from the model
     *
     * @param delegate the IModelDelegate to add
     */
    public void addDelegate(IModelDelegate delegate) {
        // Null and already registered delegates are ignored, so each live delegate is notified at
        // most once per event.
        if (delegate != null && !isDelegate(delegate)) {
            getDelegates().add(new WeakReference<IModelDelegate>(delegate));
        }
    }

    /**
     * Returns true if	a given IModelDelegate is a delegate on this model
     *
     * @param	delegate	The delegate to check against
     *
     * @return	true if a given IModelDelegate is already a delegate
     */
    protected boolean isDelegate(IModelDelegate delegate) {
        Vector<WeakReference<IModelDelegate>> delegates = getDelegates();
        for (WeakReference<IModelDelegate> ref : delegates) {
            IModelDelegate aDelegate = ref.get();
            // Comparison is by identity, not equals(), so two equal but distinct delegates can
            // both be registered.
            if (delegate != null && aDelegate == delegate) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes a delegate as a listener to updates from the model
     *
     * @param delegate the IModelDelegate to remove
     */
    public void removeDelegate(IModelDelegate delegate) {
        for (WeakReference<IModelDelegate> ref : getDelegates()) {
            // Passing null matches the first cleared reference and removes only that one; the loop
            // stops after one removal, so the iterator is never advanced past a modification.
            if (ref.get() == delegate) {
                getDelegates().remove(ref);
                break;
            }
        }
    }

    public void cancel() {
        // Only an in-progress load can be cancelled; in any other state this does nothing and
        // notifies no one.
        if (ModelState.loading == getState()) {
            didCancelLoad();
        }
    }

    public boolean isLoaded() {
        return _state == ModelState.loaded;
    }

    public boolean isLoading() {
        return _state == ModelState.loading;
    }

    public boolean hasMore(){
        return true;
    }

    /**
     * An unknown or null string leaves the current state untouched.
     */
    protected void restoreState(String state) {
        if ("error".equals(state)) {
            setState(ModelState.error);
        } else if ("loaded".equals(state)) {
            setState(ModelState.loaded);
        } else if ("empty".equals(state)) {
            setState(ModelState.empty);
        } else if ("loading".equals(state)) {
            setState(ModelState.loading);
        } else if ("needsReload".equals(state)) {
            setState(ModelState.needsReload);
        }
    }

    /**
     * Must read exactly what writeToParcel wrote: one string, the state name.
     */
    protected void readFromParcel(Parcel in) {
        restoreState(in.readString());
    }

    public void writeToParcel(Parcel parcel, int flags) {
        try {
            // If the memory check fails, nothing is written, and a reader expecting a string will
            // be out of step with the parcel.
            String state = stateToString();
            MemoryChecker.canAllocateString(state);

            parcel.writeString(state);
        } catch (MemoryChecker.MemoryCheckError e) {
            Log.w(TAG, "writeToParcel: " + e.getMessage());
        }
    }

    protected String stateToString() {
        String toReturn;
        switch (getState()) {
            case loaded:
                toReturn = "loaded";
                break;
            case error:
                toReturn = "error";
                break;
            case empty:
                toReturn = "empty";
                break;
            case loading:
                toReturn = "loading";
                break;
            // needsReload is the fallback, matching the initial state.
            default:
                toReturn = "needsReload";
                break;
        }
        return toReturn;
    }

}
