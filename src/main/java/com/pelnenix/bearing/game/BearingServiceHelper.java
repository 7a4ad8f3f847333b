/*
 * Builds the rules page address from the environment and the selected event's id, and opens it as
 * a stream; the caller owns the returned stream and must close it.
 */
package com.pelnenix.bearing.game;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.Environment;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads pages of the game server for the game screens.
 */
final class BearingServiceHelper {

    private BearingServiceHelper() {
    }

    /**
     * Opens the selected event's HTML rules page; blocks, so it runs off the main thread.
     */
    static InputStream getRulesPage() throws IOException {
        // Production uses the bare host; any other environment inserts a dot and the environment
        // name from resources into the host name.
        String env = ApplicationDelegate.getEnvironment() == Environment.PRODUCTION ? ""
                : "." + ApplicationDelegate.getContext().getString(R.string.cc_environment);
        return new URL("https://game" + env + ".eventgames.example/games/" + Event.getSelectedEventOid()
                + "/rules").openStream();
    }
}
