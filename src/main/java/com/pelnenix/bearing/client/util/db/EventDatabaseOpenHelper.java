/*
 * Opens the database of one event, naming and locating it by the event oid. It keeps that
 * database's password encrypted with an Android keystore key whose alias includes the oid, and the
 * ciphertext is stored in preferences per oid. onUpgrade probes for columns added over time and
 * adds any that are missing, running each case from the old version onward.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.util.KeyStoreHelper;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

@Deprecated
public class EventDatabaseOpenHelper extends DatabaseHelper {

    /**
     * This is assigned only after the super constructor returns, so any init call made during
     * super construction sees null and is skipped. The constructor then calls init again.
     */
    private String eventOid;

    public EventDatabaseOpenHelper(Context context, String eventOid) {
        super(context, StorageManager.getEventDBName(eventOid), null, /*version*/ 1);
        this.eventOid = eventOid;
        init(context);
    }

    @Override
    protected void init(Context context){
        if (this.eventOid != null) {
            super.init(context);
        }
    }

    @Override
    public com.pelnenix.bearing.client.annotation.DBContext.DBContextType getDBContextType() {
        return com.pelnenix.bearing.client.annotation.DBContext.DBContextType.EVENT;
    }

    @Override
    public String getDBName() {
        return StorageManager.getEventDBName(this.eventOid);
    }

    @Override
    protected String getFullDBPath() {
        String fullDBPath;
        fullDBPath = getEventDBFullPathForOid(eventOid);
        return fullDBPath;
    }

    @Override
    protected String getEventOid() {
        return eventOid;
    }

    /**
     * Returns null if no ciphertext is stored or the key is missing. For oid "abc" the alias is
     * "db-encrypted-password-abc".
     */
    @Override
    protected String getDatabasePassword(){
        String pass = null;
        String encryptedPassword = PreferencesHelper.getDbEncryptedPassword(eventOid);
        if (!TextUtils.isEmpty(encryptedPassword)) {
            String encryptionKeyAlias = String.format("db-encrypted-password-%s", this.eventOid);
            KeyStoreHelper helper = new KeyStoreHelper();
            if (helper.isKeyExisting(encryptionKeyAlias)) {
                pass = helper.decryptData(encryptionKeyAlias, encryptedPassword);
            }
        }
        return pass;
    }

    @Override
    protected void setDatabasePassword(String password){
        if (!TextUtils.isEmpty(password)){
            String encryptionKeyAlias = String.format("db-encrypted-password-%s", this.eventOid);
            KeyStoreHelper helper = new KeyStoreHelper();
            if (!helper.isKeyExisting(encryptionKeyAlias)){
                helper.createKey(encryptionKeyAlias);
            }

            String encryptedPassword = helper.encryptData(encryptionKeyAlias, password);
            PreferencesHelper.setDbEncryptedPassword(this.eventOid, encryptedPassword);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabaseHolder db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);

        // The cases have no breaks, so they fall through. Starting from 0 or 1, all three column
        // checks run; from 3, only the organizations check runs.
        switch (oldVersion) {
            case 0:
            case 1:
                // The SELECT is only a probe: if the column is missing, SQLiteException is thrown
                // and the catch adds the column.
                try {
                    if((Object) db instanceof SQLiteDatabase){
                        SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) db, "SELECT visible_on_attendee_list FROM Attendees", null);
                    }
                    else {
                        db.rawQuery("SELECT visible_on_attendee_list FROM Attendees", null);
                    }
                } catch (SQLiteException e) {
                    if((Object) db instanceof SQLiteDatabase){
                        SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) db , "ALTER TABLE Attendees ADD COLUMN 'visible_on_attendee_list' boolean DEFAULT ('t')");
                    }
                    else{
                        db.execSQL("ALTER TABLE Attendees ADD COLUMN 'visible_on_attendee_list' boolean DEFAULT ('t')");
                    }

                    // The table name is matched case-insensitively by SQLite, so this targets the
                    // same table as "Attendees". Existing attendee rows and the
                    // attendeesLastSyncDate row in event_settings are deleted after the column is
                    // added.
                    String deleteAttendeesSqlScript = String.format("DELETE FROM %s", "attendees");
                    if((Object) db instanceof SQLiteDatabase){
                        SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) db , deleteAttendeesSqlScript);
                    }
                    else{
                        db.execSQL(deleteAttendeesSqlScript);
                    }

                    String deleteAttendeesSyncDateScript = String.format("DELETE FROM %s where %s = '%s'", "event_settings", "attribute_name", "attendeesLastSyncDate");
                    if((Object) db instanceof SQLiteDatabase){
                        SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) db , deleteAttendeesSyncDateScript);
                    }
                    else{
                        db.execSQL(deleteAttendeesSyncDateScript);
                    }
                }
            case 2:
                try {
                    if((Object) db instanceof SQLiteDatabase){
                        SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) db, "SELECT sort_index FROM Attendees", null);
                    }
                    else {
                        db.rawQuery("SELECT sort_index FROM Attendees", null);
                    }
                } catch (SQLiteException e) {
                    if((Object) db instanceof SQLiteDatabase){
                        SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) db , "ALTER TABLE Attendees ADD COLUMN 'sort_index' varchar(255)");
                    }
                    else{
                        db.execSQL("ALTER TABLE Attendees ADD COLUMN 'sort_index' varchar(255)");
                    }
                }
            case 3:
                try {
                    if((Object) db instanceof SQLiteDatabase){
                        SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) db, "SELECT lead_retrieval_survey_oid FROM organizations", null);
                    }
                    else {
                        db.rawQuery("SELECT lead_retrieval_survey_oid FROM organizations", null);
                    }
                } catch (SQLiteException e) {
                    if((Object) db instanceof SQLiteDatabase){
                        SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) db , "ALTER TABLE organizations ADD COLUMN 'lead_retrieval_survey_oid' varchar(255)");
                    }
                    else{
                        db.execSQL("ALTER TABLE organizations ADD COLUMN 'lead_retrieval_survey_oid' varchar(255)");
                    }
                }
            // Versions above 3 end up here, and so does the fall-through from the cases above; in
            // every case there is nothing more to do.
            default:
                // Nothing to upgrade for other versions
                return;
        }
    }
}
