/*
 * Only registerPlayerAction is written to the parcel. isGameEnabled reads the app settings and the
 * opened event on each call, so a restored state reflects the event that is current now, not the
 * one at save time.
 */
package com.pelnenix.bearing.game;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.model.OpenedEvent;

/**
 * Game state of a screen: whether the game is on for the opened event, and whether the screen
 * should still report its player action. A new state reports once; a screen saves its state with
 * reporting turned off, so a restored screen does not report the same view again.
 */
public class GameState implements Parcelable {

    private boolean registerPlayerAction = true;

    public GameState() {
    }

    /**
     * Reads back the single int that writeToParcel wrote; any nonzero value means true.
     */
    protected GameState(Parcel in) {
        registerPlayerAction = in.readInt() != 0;
    }

    /**
     * The game is on when the app has the "game" feature (screenshot mode turns it off) and the
     * opened event has game settings to load.
     */
    public boolean isGameEnabled() {
        if (!ApplicationSettings.isFeatureEnabled("game")) {
            return false;
        }
        // A new OpenedEvent is built on each call, so the answer follows whichever event is open
        // now; a null or empty url means the game is off.
        String gameSettingsUrl = new OpenedEvent().getGameSettingsUrl();
        return !TextUtils.isEmpty(gameSettingsUrl);
    }

    /**
     * True while reporting is still wanted and the game is on.
     */
    public boolean shouldRegisterPlayerAction() {
        // The stored flag is checked first, so the settings and event lookups are skipped once
        // reporting is off.
        return registerPlayerAction && isGameEnabled();
    }

    public void setRegisterPlayerAction(boolean registerPlayerAction) {
        this.registerPlayerAction = registerPlayerAction;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean is stored as 1 or 0 to match the reader in the Parcel constructor; the order
        // of writes here and of reads there must agree.
        dest.writeInt(registerPlayerAction ? 1 : 0);
    }

    public static final Parcelable.Creator<GameState> CREATOR = new Parcelable.Creator<GameState>() {
        @Override
        public GameState createFromParcel(Parcel source) {
            return new GameState(source);
        }

        @Override
        public GameState[] newArray(int size) {
            return new GameState[size];
        }
    };
}
