package com.pelnenix.bearing.client.util.resource.loadable;

import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

/**
 * A loadable object that contains an array of loadables. NOTE: It is not responsible for loading
 * anything.  The array of loadables will all be responsible for their own loading.
 *
 *
 */
public class ArrayLoadable extends BaseLoadable {

    final IDrawableProcessor _processor;
    /**
     * The array is stored as given, not copied, so later writes by the caller show through here
     * and through getLoadables.
     */
    final ILoadable[] _loadables;


    public ArrayLoadable(final IDrawableProcessor processor, final ILoadable... loadables) {
        _processor = processor;
        _loadables = loadables;

    }

    /**
     * @return The array of loadables contained in this loadable. The array can contain <b>null</b>
     * objects, so this must be taken care of downstream.
     */
    public ILoadable[] getLoadables() {
        return _loadables;
    }

    /**
     * This should not be used.  It will return null.
     *
     * @return null
     */
    @Override
    public String getAssetPath() {
        return null;
    }

    /**
     * This should not be used.  It will return null.
     *
     * @return null
     */
    @Override
    public String getAssetUrl() {
        return null;
    }

    /**
     * This should not be used.  It will return 0.
     *
     * @return 0
     */
    @Override
    public int getId() {
        return 0;
    }

    /**
     * Will return true if every asset exists/is done downloading.
     *
     * @return true if every asset that is in the array is done downloading.
     */
    @Override
    public boolean exists() {
        // Null entries are skipped, so an empty array or one holding only nulls counts as
        // existing.
        boolean exists = true;
        // Stops at the first entry that is not yet present; later entries are not queried.
        for(ILoadable loadable : _loadables){
            if (loadable != null && !loadable.exists()) {
                exists = false;
                break;
            }
        }
        return exists;
    }

    /**
     * This should not be used.  It will always return false.
     *
     * @return false
     */
    @Override
    public boolean isBundled() {
        return false;
    }

    /**
     * Returns true if all of the images are icon images.
     *
     * @return true if every image in the array is an icon image.
     */
    @Override
    public boolean isIcon() {
        // As with exists, nulls are ignored and an empty array reports true.
        boolean isIcon = true;
        for (ILoadable loadable : _loadables) {
            if (loadable != null && !loadable.isIcon()) {
                isIcon = false;
                break;
            }
        }
        return isIcon;
    }

    /**
     * Does nothing.  Is the responsibility of the loadables given to this ArrayLoadable.
     */
    @Override
    public void didStartLoad(final boolean isIcon) {
    }

    /**
     * Does nothing.  Is the responsibility of the loadables given to this ArrayLoadable.
     */
    @Override
    public void didFinishLoad(final boolean isIcon) {
    }

    /**
     * Does nothing.  Is the responsibility of the loadables given to this ArrayLoadable.
     */
    @Override
    public void didFailLoad(final boolean isIcon) {
    }

    /**
     * Will invalidate every loadable in the array.
     */
    @Override
    public void invalidate() {
        // Each non-null child deletes its own file; this class has no path of its own, so the base
        // invalidate is not used.
        for(ILoadable loadable:_loadables){
            if(loadable != null){
                loadable.invalidate();
            }
        }
    }
}
