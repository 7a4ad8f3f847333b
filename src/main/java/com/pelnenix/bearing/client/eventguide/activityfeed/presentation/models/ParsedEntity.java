/*
 * Names an entity that a feed item refers to by type and oid, using the data synced to the device.
 * Both constructors end with init. init capitalizes the type, maps it to a table and model class,
 * and looks the oid up locally. A record that is found sets exists and takes its name from the
 * sharing handler. A missing record gets an "unavailable" text, and a model class that can't be
 * found gets an "unknown" text.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler;

import org.apache.commons.lang3.StringUtils;

public class ParsedEntity implements Parcelable {

    public static final Parcelable.Creator<ParsedEntity> CREATOR = new Parcelable.Creator<ParsedEntity>() {
        public ParsedEntity createFromParcel(Parcel in) {
            return new ParsedEntity(in);
        }

        public ParsedEntity[] newArray(int size) {
            return new ParsedEntity[size];
        }
    };
    private String name;
    private String type;
    private String oid;
    private boolean exists;

    public ParsedEntity(String type, String oid) {
        setType(type);
        setOid(oid);
        init();
    }

    public ParsedEntity(Parcel in) {
        readFromParcel(in);
        // Because init runs after unparceling, name and exists are worked out again from current
        // local data instead of keeping the parceled values.
        init();
    }

    /**
     * Checks whether the data for parsed entity exists locally
     * and sets the {@code name} accordingly
     */
    private void init() {
        // Capitalizing first lets a type such as "foo" be looked up as the class name "Foo".
        type = StringUtils.capitalize(type);
        String tableName = EntityMetadata.tableNameForClassName(type);

        // When the type maps to no table, name and exists stay as they were: null and false after
        // the type/oid constructor, the parceled values after unparceling.
        if (tableName != null) {
            Class<? extends SyncObject> modelClass = EntityMetadata.modelClassForTableName(tableName);
            if (modelClass != null) {
                SyncObject item = SyncObject.findFirstByOid(modelClass, oid);
                if (item == null) {
                    exists = false;
                    name = modelClass.getSimpleName();
                    // The model class's simple name is put into the unavailable text, so the text
                    // names the kind of item that is missing.
                    name = ApplicationDelegate.getContext().getString(R.string.unavailable, name);
                } else {
                    exists = true;
                    name = SocialSharingHandler.getSharedItemName(type, oid);
                }
            } else {
                exists = false;
                name = ApplicationDelegate.getContext().getString(R.string.unknown);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // readFromParcel must read the fields in this same order; exists is written as 1 or 0.
        out.writeString(name);
        out.writeString(type);
        out.writeString(oid);
        out.writeInt(exists ? 1 : 0);
    }

    public void readFromParcel(Parcel in) {
        name = in.readString();
        type = in.readString();
        oid = in.readString();
        exists = in.readInt() == 1;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getName() {
        return name;
    }
}
