/*
 * Collects the photos for a detail screen from two sources, planner-created and user-created, with
 * a flag for each that records whether that list has been supplied. The setters replace a list and
 * mark it loaded, while clearUserCreatedPhotos empties the user list and marks it not loaded.
 * getAllSortedPhotos merges both lists into a new list ordered by creation date through
 * compareByDate. The lists and flags travel through a Parcel, but the session callback does not,
 * so it must be set again after unparceling.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionDetailMainCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class DetailPhotosModel implements Parcelable {

    public static final Creator<DetailPhotosModel> CREATOR = new Creator<DetailPhotosModel>() {
        @Override
        public DetailPhotosModel createFromParcel(Parcel in) {
            return new DetailPhotosModel(in);
        }

        @Override
        public DetailPhotosModel[] newArray(int size) {
            return new DetailPhotosModel[size];
        }
    };

    /**
     * Both lists start empty rather than null, so readTypedList in the Parcel constructor has a
     * list to fill and the counts work before any setter runs.
     */
    private List<Asset> plannerCreatedPhotos = new ArrayList<>();

    private List<Asset> userCreatedPhotos = new ArrayList<>();

    /**
     * Both flags start false; only the matching setters turn them true.
     */
    private boolean userPhotosLoaded = false;
    private boolean plannerPhotosLoaded = false;

    private SessionDetailMainCallback callback;

    public DetailPhotosModel() {
    }

    /**
     * Reads the planner list, the user list, the planner flag and then the user flag, the same
     * order writeToParcel uses.
     */
    protected DetailPhotosModel(Parcel in) {
        in.readTypedList(plannerCreatedPhotos, Asset.CREATOR);
        in.readTypedList(userCreatedPhotos, Asset.CREATOR);
        plannerPhotosLoaded = in.readByte() != 0;
        userPhotosLoaded = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(plannerCreatedPhotos);
        dest.writeTypedList(userCreatedPhotos);
        dest.writeByte((byte) (plannerPhotosLoaded ? 1 : 0));
        dest.writeByte((byte) (userPhotosLoaded ? 1 : 0));
    }

    /**
     * Unlike getAllPhotosCount, this has no null check, so the planner list must be non-null.
     */
    public int plannerPhotosCount() {
        return plannerCreatedPhotos.size();
    }

    /**
     * Builds a fresh list, so sorting never reorders the stored lists. A null source list is
     * skipped.
     */
    public List<Asset> getAllSortedPhotos() {
        List<Asset> assets = new ArrayList<>();
        if (plannerCreatedPhotos != null) {
            assets.addAll(plannerCreatedPhotos);
        }
        if (userCreatedPhotos != null) {
            assets.addAll(userCreatedPhotos);
        }


        // With compareByDate, undated photos come first and the rest run from newest to oldest.
        // Collections.sort is stable, so when dates are equal, planner photos stay ahead of user
        // photos.
        Collections.sort(assets, new Comparator<Asset>() {
            @Override
            public int compare(Asset lhs, Asset rhs) {
                return compareByDate(lhs.getCreatedAt(), rhs.getCreatedAt());
            }
        });

        return assets;
    }

    public int getAllPhotosCount() {
        int count = 0;
        count = count + (plannerCreatedPhotos != null ? plannerCreatedPhotos.size() : 0);
        count = count + (userCreatedPhotos != null ? userCreatedPhotos.size() : 0);

        return count;
    }

    /**
     * Orders later dates first; e.g. 2 compared with 1 gives -1, so 2 sorts ahead. A null date
     * counts as later than any date when on the left. A non-null date against null sorts after
     * the null date.
     */
    private int compareByDate(Date mine, Date yours) {
        int result = 0;

        if (mine != null) {
            if (yours == null) {
                result = 1;
            } else if (mine.before(yours)) {
                result = 1;
            } else {
                if (mine.equals(yours)) {
                    result = 0;
                } else {
                    result = -1;
                }
            }

        } else {
            if (yours == null) {
                result = 0;
            } else {
                result = -1;
            }
        }

        return result;
    }

    public boolean isPlannerPhotosLoaded() {
        return plannerPhotosLoaded;
    }

    public boolean isUserPhotosLoaded() {
        return userPhotosLoaded;
    }

    /**
     * Keeps the caller's list by reference, so later changes the caller makes to that list show up
     * here.
     */
    public void setPlannerCreatedPhotos(List<Asset> plannerCreatedPhotos) {
        this.plannerCreatedPhotos = plannerCreatedPhotos;
        plannerPhotosLoaded = true;
    }

    public SessionDetailMainCallback getSessionDetailMainCallback() {
        return callback;
    }

    public void setSessionDetailMainCallback(SessionDetailMainCallback callback) {
        this.callback = callback;
    }

    public void setUserCreatedPhotos(List<Asset> userCreatedPhotos) {
        this.userCreatedPhotos = userCreatedPhotos;
        userPhotosLoaded = true;
    }

    /**
     * Clears the stored list in place, which also empties the list the caller passed to
     * setUserCreatedPhotos. The list must be non-null.
     */
    public void clearUserCreatedPhotos() {
        this.userCreatedPhotos.clear();
        userPhotosLoaded = false;
    }
}
