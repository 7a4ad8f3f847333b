/*
 * Turns the percentages reported while bundled events unpack into overall splash progress, and
 * passes them to StartupService's publisher. Each event covers a slice of _totalIncrement points
 * that starts at _totalProgress. The asset phase and the database phase each fill half of that
 * slice, chosen by setUsingAssets. The caller moves _totalProgress forward after each event.
 */
package com.pelnenix.bearing.client.startup;

import com.pelnenix.net.ILongRunningProcessDelegate;

public class BundledEventUnpackDelegate implements ILongRunningProcessDelegate {

    private static final String TAG = BundledEventUnpackDelegate.class.getSimpleName();
    private final StartupService.PublishUnpackedProgressDelegate unpackProgressDelegate;
    // On a startup we increment through unpack events and the application db.
    final int _totalIncrement;
    int _totalProgress;
    boolean _usingAssets;
    int _dbCompletion = 0,
        _assetCompletion = 0;

    public BundledEventUnpackDelegate(StartupService.PublishUnpackedProgressDelegate unpackProgressDelegate, int increment, int totalProgress) {
        this.unpackProgressDelegate = unpackProgressDelegate;
        this._totalIncrement = increment;
        this._totalProgress = totalProgress;
    }

    public void setTotalProgress(int progress) {
        _totalProgress = progress;
    }

    public void setUsingAssets(boolean usingAssets) {
        this._usingAssets = usingAssets;
    }

    protected void publishProgress(int asset, int db) {
        final float total = ((asset + db) / 100f);
        // Example: with _totalProgress 24, _totalIncrement 10, asset 50 and db 25, ceil(10 × 0.75)
        // = 8, so 32 is published.
        unpackProgressDelegate.publishUnpackProgress(_totalProgress + ((int) Math.ceil(_totalIncrement * total)));
    }

    @Override
    public void processDidUpdateToPercentComplete(int percentComplete) {
        if (_usingAssets) {
            // Halving maps 0–100 onto 0–50, so the two phases add up to at most 100; for example,
            // 75 becomes ceil(37.5) = 38. The other phase keeps its last value.
            _assetCompletion = (int) Math.ceil((percentComplete / 2f));
        } else {
            _dbCompletion = (int) Math.ceil((percentComplete / 2f));
        }
        publishProgress(_assetCompletion, _dbCompletion);
    }

    @Override
    public void processDidError(String errorMessage, Exception exception) {
        // unused/unimplemented
    }

    @Override
    public void processDidComplete(Object runningObject) {
        // unused/unimplemented
    }
}
