package com.pelnenix.bearing.client.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.util.db.database.SQLCipherDatabase;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.KeyStoreHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * Base class of the open helpers for the app database and the event databases.
 *
 * A helper opens one database file (see {@link #getFullDBPath()}) through SQLCipher with the
 * password the subclass keeps ({@link #getDatabasePassword()}), and hands it out wrapped in a
 * {@link SQLiteDatabaseHolder}. The opened database is kept until {@link #close()}.
 *
 * Opening order for an existing file: the stored password, then the legacy password, then no
 * password (a plain file, as a freshly unzipped event database is). A file opened any other way
 * than with the stored password is re-keyed to it, and a password is generated and stored first
 * when there is none yet. A new file is created with the stored (or a new) password.
 *
 * The schema version is kept in {@code PRAGMA user_version}. When it is below the helper's version,
 * {@link #onUpgrade(SQLiteDatabaseHolder, int, int)} runs in a transaction and the new version is
 * recorded.
 */
public abstract class DatabaseHelper {

    private static final String TAG = DatabaseHelper.class.getSimpleName();

    /**
     * KeyStore alias of the key that encrypts the app-level password; the ciphertext is kept in
     * the preferences (PreferencesHelper.getAppDbEncryptedPassword).
     */
    private static final String APP_DB_PASSWORD_ALIAS = "app-db-encrypted-password";

    /**
     * Folder, under the app's database folder, that holds one sub folder per event database.
     */
    private static final String EVENT_DB_FOLDER = "events";

    /**
     * Static, so every helper instance, app or event, serializes its access to the single
     * preferences entry and KeyStore key; a key creation followed by an encryption in one thread
     * cannot interleave with a decryption in another.
     */
    private static final Object APP_PASSWORD_LOCK = new Object();

    /**
     * getFullDBPath returns null while this is null, and then getWritableDatabase gives up.
     */
    protected Context context;

    private final String name;
    private final int version;

    /**
     * Cached holder: reused while isOpen, cleared by close, and set only after the upgrade step
     * has run.
     */
    private SQLiteDatabaseHolder database;

    public DatabaseHelper(Context context, String name) {
        this(context, name, null, 1);
    }

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // The factory is not used: cursors always come from the SQLCipher default.
        this.context = context;
        this.name = name;
        this.version = version;
        // Java runs this before a subclass's own field initializers and constructor body, so an
        // overriding getFullDBPath may not see those fields yet.
        init(context);
    }

    /**
     * Prepares the helper: loads the SQLCipher libraries and creates the folder of the database
     * file. Subclasses whose path depends on their own fields override this and call it once those
     * fields are set.
     */
    protected void init(Context context) {
        if (context == null) {
            CCLogger.warn(TAG, "init", "no context for database " + name);
            return;
        }
        this.context = context;
        // The native SQLCipher libraries have to be loaded before any SQLiteDatabase call in open.
        SQLiteDatabase.loadLibs(context);

        String path = getFullDBPath();
        if (path != null) {
            File folder = new File(path).getParentFile();
            // A failed mkdirs is only logged here; open repeats the same check before every open.
            if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
                CCLogger.error(TAG, "init", "failed to create database folder " + folder);
            }
        }
    }

    /**
     * @return the type of database this helper opens
     */
    public abstract DBContextType getDBContextType();

    /**
     * @return the file name of the database, without a path
     */
    public abstract String getDBName();

    /**
     * @return the full path of the database file; by default the app's database folder
     */
    protected String getFullDBPath() {
        String dbName = getDBName();
        if (context == null || dbName == null) {
            return null;
        }
        return context.getDatabasePath(dbName).getPath();
    }

    /**
     * @return the oid of the event whose database this is, or null for the app database
     */
    protected String getEventOid() {
        return null;
    }

    /**
     * @return the password of this database, or null when none is stored yet. By default the
     *         app-level password.
     */
    protected String getDatabasePassword() {
        return getAppLevelDatabasePassword();
    }

    /**
     * Stores the password of this database. By default the app-level password.
     */
    protected void setDatabasePassword(String password) {
        setAppLevelDatabasePassword(password);
    }

    /**
     * Called when the stored schema version is below the helper's version. Runs inside a
     * transaction; the new version is recorded afterwards. The base class has nothing to upgrade.
     */
    public void onUpgrade(SQLiteDatabaseHolder db, int oldVersion, int newVersion) {
    }

    /**
     * Opens the database if needed and returns it.
     *
     * @return the open database, or null when the file cannot be opened
     */
    public synchronized SQLiteDatabaseHolder getWritableDatabase() {
        // A holder that was closed from outside is dropped and the file is opened again, rather
        // than handing out a closed database.
        if (database != null && database.isOpen()) {
            return database;
        }
        database = null;

        String path = getFullDBPath();
        if (path == null) {
            CCLogger.error(TAG, "getWritableDatabase", "no path for database " + getDBName());
            return null;
        }

        SQLiteDatabase db = open(path);
        if (db == null) {
            return null;
        }

        SQLiteDatabaseHolder holder = new SQLCipherDatabase(db);
        // The upgrade runs before the holder is cached and returned; a failed upgrade is only
        // logged, and the holder is returned anyway.
        upgradeIfNeeded(holder);
        database = holder;
        return database;
    }

    /**
     * Closes the database; the next {@link #getWritableDatabase()} opens it again.
     */
    public synchronized void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    private SQLiteDatabase open(String path) {
        File file = new File(path);
        File folder = file.getParentFile();
        if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
            CCLogger.error(TAG, "open", "failed to create database folder " + folder);
        }

        String password = getDatabasePassword();

        if (!file.exists()) {
            // A new file is encrypted from the start.
            password = ensurePassword(password);
            // When no password is stored and a new one cannot be stored either, ensurePassword
            // gives null, and the new file is created with the empty key, that is, unencrypted.
            return openWithPassword(path, password == null ? "" : password);
        }

        SQLiteDatabase db = null;
        // With no stored password this first attempt is skipped, and the fallbacks below try the
        // legacy key and then the empty key.
        if (!TextUtils.isEmpty(password)) {
            db = openWithPassword(path, password);
        }

        if (db == null) {
            // Not keyed with the stored password: a file keyed with the legacy password, or a
            // plain file that has just been unzipped.
            db = openWithPassword(path, getLegacyDatabasePassword());
            // The empty key opens a plain file, such as an event database straight out of its zip.
            if (db == null) {
                db = openWithPassword(path, "");
            }

            if (db != null) {
                // Example: a plain unzipped file with nothing stored opens with the empty key;
                // ensurePassword generates and stores a 64-hex password, and changePassword
                // encrypts the file with it, so the next open succeeds on the first try.
                password = ensurePassword(password);
                if (!TextUtils.isEmpty(password)) {
                    try {
                        // A failed re-key leaves the file on its old key, so every later open
                        // takes this fallback path again; the open database is still returned.
                        db.changePassword(password);
                    } catch (SQLiteException e) {
                        CCLogger.warn(TAG, "open", "could not re-key database " + getDBName() + ": " + e.getMessage());
                    }
                }
            } else {
                CCLogger.error(TAG, "open", "could not open database " + path + " with any known password");
            }
        }

        return db;
    }

    /**
     * Returns the given password, or a newly generated one when it is empty. A new password is
     * used only if it could be stored, so a database is never keyed with a password that would be
     * lost; in that case null is returned and the file stays unencrypted.
     */
    private String ensurePassword(String password) {
        if (!TextUtils.isEmpty(password)) {
            return password;
        }

        String newPassword = generateRandomDatabasePassword();
        // The password is stored before it is used, so the file is never keyed with a value that
        // was not written.
        setDatabasePassword(newPassword);
        // Reading the value back checks the whole round trip through the subclass's storage; for
        // the app level that is KeyStore encryption, which returns null when the key is missing.
        if (newPassword.equals(getDatabasePassword())) {
            return newPassword;
        }

        CCLogger.warn(TAG, "ensurePassword", "could not store a password for database " + getDBName() + ", it stays unencrypted");
        return null;
    }

    private SQLiteDatabase openWithPassword(String path, String password) {
        try {
            // Any SQLiteException, not only a wrong key, ends up in the catch below and is treated
            // as "try the next password".
            return SQLiteDatabase.openOrCreateDatabase(path, password, null);
        } catch (SQLiteException e) {
            // thrown when the password does not match
            CCLogger.warn(TAG, "openWithPassword", "could not open " + getDBName() + ": " + e.getMessage());
        }
        return null;
    }

    private void upgradeIfNeeded(SQLiteDatabaseHolder holder) {
        int currentVersion = readUserVersion(holder);
        if (currentVersion < 0 || currentVersion >= version) {
            return;
        }

        holder.beginTransaction();
        try {
            onUpgrade(holder, currentVersion, version);
            // The version is written inside the same transaction, so an onUpgrade that throws
            // rolls back both its schema changes and the version, and the upgrade runs again on
            // the next open.
            holder.execSQL("PRAGMA user_version = " + version);
            // Skipped when onUpgrade throws, so endTransaction below rolls the transaction back
            // instead of committing it.
            holder.setTransactionSuccessful();
        } catch (RuntimeException e) {
            CCLogger.error(TAG, "upgradeIfNeeded", "failed to upgrade " + getDBName() + " from version " + currentVersion + " to " + version, e);
        } finally {
            // The check avoids ending a transaction that is no longer open, for example one that
            // onUpgrade already ended itself.
            if (holder.inTransaction()) {
                holder.endTransaction();
            }
        }
    }

    private static int readUserVersion(SQLiteDatabaseHolder holder) {
        Cursor cursor = holder.rawQuery("PRAGMA user_version", null);
        if (cursor == null) {
            return -1;
        }
        try {
            // An empty result also gives -1, which upgradeIfNeeded treats as "version unknown".
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } finally {
            cursor.close();
        }
    }

    /**
     * @return the app-level password (used by the app database and the scans database), or null
     *         when none is stored or its key is gone
     */
    public static String getAppLevelDatabasePassword() {
        synchronized (APP_PASSWORD_LOCK) {
            String encryptedPassword = PreferencesHelper.getAppDbEncryptedPassword();
            if (TextUtils.isEmpty(encryptedPassword)) {
                return null;
            }

            KeyStoreHelper helper = new KeyStoreHelper();
            // A ciphertext whose KeyStore key is gone cannot be decrypted, so this case is
            // reported as "no password", the same as nothing stored.
            if (!helper.isKeyExisting(APP_DB_PASSWORD_ALIAS)) {
                return null;
            }
            return helper.decryptData(APP_DB_PASSWORD_ALIAS, encryptedPassword);
        }
    }

    /**
     * Stores the app-level password, encrypted with a KeyStore key. An empty password is ignored.
     */
    public static void setAppLevelDatabasePassword(String password) {
        if (TextUtils.isEmpty(password)) {
            return;
        }

        synchronized (APP_PASSWORD_LOCK) {
            KeyStoreHelper helper = new KeyStoreHelper();
            if (!helper.isKeyExisting(APP_DB_PASSWORD_ALIAS)) {
                // Only the first store creates the key; later stores reuse it, so the stored
                // ciphertext always matches the key that getAppLevelDatabasePassword decrypts
                // with.
                helper.createKey(APP_DB_PASSWORD_ALIAS);
            }
            String encryptedPassword = helper.encryptData(APP_DB_PASSWORD_ALIAS, password);
            // Overwrites the single stored ciphertext that every helper using the app-level
            // password reads.
            PreferencesHelper.setAppDbEncryptedPassword(encryptedPassword);
        }
    }

    /**
     * The password of databases written before per-database passwords were stored. It is derived
     * from the install (package name and the device's Android id), so it is the same on every
     * call and needs no storage.
     */
    public static String getLegacyDatabasePassword() {
        Context context = ApplicationDelegate.getContext();
        String packageName = "";
        String androidId = null;
        if (context != null) {
            packageName = context.getPackageName();
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // Missing parts become empty strings, so the input always has the form "package:androidId"
        // and the result is always 64 lowercase hex digits.
        return sha256Hex(packageName + ":" + (androidId == null ? "" : androidId));
    }

    /**
     * @return a new random password: 32 random bytes as 64 hex digits
     */
    public static String generateRandomDatabasePassword() {
        byte[] bytes = new byte[32];
        // SecureRandom fills all 32 bytes, and toHex writes each byte as two lowercase digits, so
        // the password is 64 characters from 0-9a-f.
        new SecureRandom().nextBytes(bytes);
        return toHex(bytes);
    }

    /**
     * @return the folder holding the database of the event; it holds nothing else, so removing the
     *         event deletes the whole folder. Null without an oid or a context.
     */
    public static String getEventDBDirForOid(String eventOid) {
        Context context = ApplicationDelegate.getContext();
        if (TextUtils.isEmpty(eventOid) || context == null) {
            return null;
        }
        // getDatabasePath is used only for its location: the "events" folder sits next to the
        // app's database files, and the oid folder is a child of it.
        File eventsFolder = context.getDatabasePath(EVENT_DB_FOLDER);
        return new File(eventsFolder, eventOid).getPath();
    }

    /**
     * @return the full path of the event's database file, "folder/oid.sqlite3"
     */
    public static String getEventDBFullPathForOid(String eventOid) {
        String folder = getEventDBDirForOid(eventOid);
        if (folder == null) {
            return null;
        }
        // The file name comes from StorageManager.getEventDBName, which the javadoc above gives as
        // "oid.sqlite3".
        return new File(folder, StorageManager.getEventDBName(eventOid)).getPath();
    }

    /**
     * @return true if the event's database file exists
     */
    public static boolean databaseFileExists(String eventOid) {
        String path = getEventDBFullPathForOid(eventOid);
        // isFile rather than exists, so a folder with that name does not count as a database.
        return path != null && new File(path).isFile();
    }

    /**
     * @return the database of the active event, or null when no event is active
     */
    public static SQLiteDatabaseHolder getDB() {
        return StorageManager.getInstance().getWritableDatabase();
    }

    /**
     * Copies the named columns of the cursor's current row into the values, keeping their types.
     * Columns the cursor lacks and null values are skipped.
     */
    public static void copySparseContents(Cursor cursor, ContentValues values, String... columns) {
        if (cursor == null || values == null || columns == null) {
            return;
        }

        for (String column : columns) {
            int index = cursor.getColumnIndex(column);
            if (index < 0) {
                continue;
            }

            // Each column keeps its SQL type: an INTEGER column is copied as a Long and not as
            // text, and the default case covers string columns.
            switch (cursor.getType(index)) {
                // A null adds nothing, so an entry already in values for that column is left as it
                // is rather than cleared.
                case Cursor.FIELD_TYPE_NULL:
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    values.put(column, cursor.getLong(index));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    values.put(column, cursor.getDouble(index));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    values.put(column, cursor.getBlob(index));
                    break;
                default:
                    values.put(column, cursor.getString(index));
                    break;
            }
        }
    }

    private static String sha256Hex(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return toHex(digest.digest(value.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Both are guaranteed on every platform.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // b & 0xff turns a negative byte such as -1 into 255, printed as "ff", instead of a
            // sign-extended value.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
