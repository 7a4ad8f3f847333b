/*
 * Maps one database row to column values, read and written by subclasses through typed getters and
 * put methods, and finds, saves, updates and deletes such rows. Every static finder goes through
 * select. select resolves the table from the class and picks the app or event database from the
 * class's annotation or an explicit event context. It builds objects from cursor rows and stores
 * that context on each object, so later writes return to the same database. Writes keep only the
 * values the table has columns for, using a per-database column cache that is re-read once when a
 * value has no column and dropped after a failed write. Before writing, values read back as text
 * are turned into Boolean or number again according to the declared property types.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.OidGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the stored models. A SyncObject holds one row as column name to value, knows its table
 * from its {@link DatabaseTable} annotation and its database (app or event) from its
 * {@link DBContext} annotation (event when absent), and can find, save and delete rows of that
 * table.
 * <p/>
 * Base columns: pk (the row id), oid (the id shared with the server; generated on the first save
 * when missing), created_at, updated_at, updated_by ('S' server, 'C' client) and last_sync. Dates
 * are stored as text "yyyy-MM-dd HH:mm:ss.SSS", in UTC unless the column is written with
 * {@link #putEventTimeZone(String, Date)}.
 */
public abstract class SyncObject implements IJSONSerializable, Parcelable {

    private static final String TAG = SyncObject.class.getSimpleName();

    /**
     * Zone used for the bookkeeping columns and whenever a date is put without a zone.
     */
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /** SQLite allows 999 bound parameters per statement; IN lists are cut into parts of this size. */
    private static final int MAX_IN_ARGS = 500;

    /**
     * Returned as is by jsonFieldsToExcludeOnSerialize; being unmodifiable, the shared set cannot
     * be changed by callers.
     */
    private static final Set<String> JSON_FIELDS_TO_EXCLUDE = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList("pk", "last_sync")));

    /** Table columns per database and table, read once and re-read when a value has no column. */
    private static final Map<String, Set<String>> tableColumnsCache = new HashMap<String, Set<String>>();

    /** The row values: column name to String, Boolean, Integer, Long, Double or byte[]. */
    private ContentValues values = new ContentValues();

    /**
     * The event database the row was read from when it was read through an explicit context, so
     * that writes go back to the same database. Null means "the database of the class".
     */
    private transient com.pelnenix.bearing.client.util.db.DBContext dbContext;

    /**
     * Created on the first call of getDateHelper; writeToParcel does not write it, so an
     * unparceled copy starts without one.
     */
    private transient SyncDateHelper dateHelper;

    public SyncObject() {
        super();
    }

    /**
     * Reads the layout written by writeToParcel: the value count, each key and value, then the
     * event oid of the context.
     */
    public SyncObject(Parcel in) {
        this();
        readValuesFromParcel(in);
    }

    //***************************************************
    //* Columns
    //***************************************************

    /**
     * The base columns. Subclasses add theirs to the map returned by super.
     */
    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // A fresh map is built on every call, so subclasses may add to it. Its insertion order is
        // the order toJSON writes columns in. SessionDeserializer takes its date columns from the
        // Date entries of this map.
        LinkedHashMap<String, Class<?>> toReturn = new LinkedHashMap<String, Class<?>>();
        toReturn.put("pk", Long.class);
        toReturn.put("oid", String.class);
        toReturn.put("created_at", Date.class);
        toReturn.put("updated_at", Date.class);
        toReturn.put("updated_by", String.class);
        toReturn.put("last_sync", Date.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        // The key set of a freshly built map, so it includes the columns added by subclasses.
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String columnName) {
        // Builds the whole map for each lookup. A key that is not a property, such as "_id", gives
        // null, and hasChanged then compares that value as text.
        return propertyNamesAndTypes().get(columnName);
    }

    /**
     * The date columns that are always stored in UTC. Other Date columns of sessions, schedule
     * items and beacon triggers are stored in the event's time zone. The set may be changed by
     * the caller.
     */
    public Set<String> propertyNamesForUTCDateColumns() {
        // A new set is built on each call, so a caller that changes it does not affect later
        // calls.
        Set<String> toReturn = new HashSet<String>();
        toReturn.add("created_at");
        toReturn.add("updated_at");
        toReturn.add("last_sync");
        return toReturn;
    }

    /**
     * Fields that are left out when a SyncObject is serialized without "all fields".
     */
    public static Set<String> jsonFieldsToExcludeOnSerialize() {
        return JSON_FIELDS_TO_EXCLUDE;
    }

    /**
     * Columns that do not count as a change in {@link #hasChanged()}.
     */
    protected boolean isIgnorableColumn(String colName) {
        // hasChanged skips these keys, so a held pk, _id, updated_by or last_sync that differs
        // from the stored row never makes the object count as changed.
        return "pk".equals(colName)
                || "_id".equals(colName)
                || "updated_by".equals(colName)
                || "last_sync".equals(colName);
    }

    //***************************************************
    //* Base column accessors
    //***************************************************

    /**
     * @return the row id, or -1 when the object was never stored
     */
    public long getId() {
        // After a cursor read the pk may be held as text. getAsLong parses it, so "42" gives 42,
        // while unparsable text gives -1, as if unset.
        Long pk = getAsLong("pk");
        return pk == null ? -1L : pk.longValue();
    }

    /**
     * Sets the row id, so that a save updates that row; 0 or less forgets it.
     */
    public void setId(long id) {
        // Removing the key, rather than storing 0, makes getId return -1, so save looks the row up
        // by oid instead.
        if (id > 0) {
            values.put("pk", id);
        } else {
            values.remove("pk");
        }
    }

    public String getOid() {
        return getAsString("oid");
    }

    public void setOid(String oid) {
        put("oid", oid);
    }

    public Date getCreatedAt() {
        // The bookkeeping columns are always read and written as UTC text, matching
        // propertyNamesForUTCDateColumns.
        return getAsUTCDate("created_at");
    }

    public void setCreatedAt(Date date) {
        putUTC("created_at", date);
    }

    public Date getUpdatedAt() {
        return getAsUTCDate("updated_at");
    }

    public void setUpdatedAt(Date date) {
        putUTC("updated_at", date);
    }

    public String getUpdatedBy() {
        return getAsString("updated_by");
    }

    public void setUpdatedBy(String updatedBy) {
        put("updated_by", updatedBy);
    }

    public Date getLastSync() {
        return getAsUTCDate("last_sync");
    }

    public void setLastSync(Date date) {
        putUTC("last_sync", date);
    }

    //***************************************************
    //* Values
    //***************************************************

    /**
     * Replaces the values with a copy of the given ones (for example a row read by a cursor).
     */
    public void initialize(ContentValues contentValues) {
        // A new map is made before copying, so later changes to the given values do not reach this
        // object; null leaves it empty.
        values = new ContentValues();
        if (contentValues != null) {
            values.putAll(contentValues);
        }
    }

    public void setContentValues(ContentValues contentValues) {
        initialize(contentValues);
    }

    /**
     * @return a copy of the values
     */
    public ContentValues getContentValues() {
        // Callers may change the returned copy without affecting the held values.
        return new ContentValues(values);
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public String getAsString(String key) {
        Object value = values.get(key);
        if (value == null) {
            return null;
        } else if (value instanceof byte[]) {
            // Blob values are decoded as text with the platform's default charset.
            return new String((byte[]) value);
        }
        // Other types use their own toString, so a Boolean gives "true" and the Double 2 gives
        // "2.0".
        return value.toString();
    }

    /**
     * @return null when unset; otherwise true for true, a non-zero number, or one of "1", "t",
     *         "true", "y", "yes" (any case)
     */
    public Boolean getAsBoolean(String key) {
        return toBoolean(values.get(key));
    }

    public Integer getAsInteger(String key) {
        Number number = toNumber(values.get(key));
        // intValue narrows without warning: text "3.7" is read as the Double 3.7 and gives 3, and
        // a Long above the int range wraps around.
        return number == null ? null : Integer.valueOf(number.intValue());
    }

    public int getAsIntPrimitive(String key) {
        Integer value = getAsInteger(key);
        // Unset or unparsable values give 0, so callers cannot tell them apart from a stored 0.
        return value == null ? 0 : value.intValue();
    }

    public Long getAsLong(String key) {
        Number number = toNumber(values.get(key));
        return number == null ? null : Long.valueOf(number.longValue());
    }

    public long getAsLongPrimitive(String key) {
        Long value = getAsLong(key);
        return value == null ? 0L : value.longValue();
    }

    public Double getAsDouble(String key) {
        Number number = toNumber(values.get(key));
        return number == null ? null : Double.valueOf(number.doubleValue());
    }

    /**
     * Lists are stored as JSON array text. Text that is not a JSON array is read as a comma
     * separated list.
     *
     * @return the list, empty (never null) when unset
     */
    public List<String> getAsList(String key) {
        List<String> toReturn = new ArrayList<String>();
        String value = getAsString(key);
        if (!TextUtils.isEmpty(value)) {
            String trimmed = value.trim();
            if (trimmed.startsWith("[")) {
                try {
                    // The array is parsed whole, so a parse error logs a warning and leaves the
                    // list empty.
                    JSONArray array = new JSONArray(trimmed);
                    for (int i = 0; i < array.length(); i++) {
                        // JSON nulls are skipped and other elements become their string form, so
                        // the number 5 gives "5" and a nested object gives its JSON text.
                        if (!array.isNull(i)) {
                            toReturn.add(array.get(i).toString());
                        }
                    }
                } catch (JSONException e) {
                    CCLogger.warn(TAG, "getAsList", String.format("column %s is not a JSON array: %s", key, value));
                }
            } else {
                // Comma text is split and blank parts are dropped, so " a, ,b" gives ["a", "b"].
                for (String part : trimmed.split(",")) {
                    if (part.trim().length() > 0) {
                        toReturn.add(part.trim());
                    }
                }
            }
        }
        return toReturn;
    }

    /**
     * @return the url without surrounding blanks; a scheme-relative url ("//host/...") gets
     *         "https:"; empty text gives null
     */
    public String getAsUrl(String key) {
        String value = getAsString(key);
        if (value != null) {
            value = value.trim();
            if (value.length() == 0) {
                value = null;
            } else if (value.startsWith("//")) {
                value = "https:" + value;
            }
        }
        return value;
    }

    public Date getAsUTCDate(String key) {
        return getDate(key, UTC);
    }

    /**
     * Reads a date stored in the selected event's time zone.
     */
    public Date getAsEventDate(String key) {
        return getDate(key, Event.getSelectedEventTimeZone());
    }

    /**
     * Reads a stored date, taking the text to be in the given zone (UTC when null).
     */
    public Date getDate(String key, TimeZone timeZone) {
        // Works on the text from getAsString, so a value held as another type is parsed from its
        // toString form.
        return SyncDateHelper.getDate(getAsString(key), timeZone);
    }

    public Date getDateForTimezone(String key, TimeZone timeZone) {
        return getDate(key, timeZone);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void put(String key, Boolean value) {
        values.put(key, value);
    }

    public void put(String key, boolean value) {
        values.put(key, Boolean.valueOf(value));
    }

    public void put(String key, Integer value) {
        values.put(key, value);
    }

    public void put(String key, int value) {
        values.put(key, Integer.valueOf(value));
    }

    public void put(String key, Long value) {
        values.put(key, value);
    }

    public void put(String key, long value) {
        values.put(key, Long.valueOf(value));
    }

    public void put(String key, Double value) {
        values.put(key, value);
    }

    public void put(String key, double value) {
        values.put(key, Double.valueOf(value));
    }

    /**
     * Stores the date as text in the given time zone (UTC when null); a null date stores NULL.
     */
    public void put(String key, Date value, TimeZone timeZone) {
        if (value == null) {
            values.putNull(key);
        } else {
            values.put(key, SyncDateHelper.formatForDB(value, timeZone == null ? UTC : timeZone));
        }
    }

    /**
     * Stores the list as JSON array text; null stores NULL.
     */
    public void put(String key, List<?> value) {
        if (value == null) {
            values.putNull(key);
        } else {
            // JSONArray writes elements as JSON values, so strings are quoted and numbers are not;
            // getAsList turns them all back into strings.
            values.put(key, new JSONArray(value).toString());
        }
    }

    public void putNull(String key) {
        values.putNull(key);
    }

    public void remove(String key) {
        values.remove(key);
    }

    /**
     * Stores the date as UTC text; null stores NULL.
     */
    public void putUTC(String key, Date value) {
        if (value == null) {
            values.putNull(key);
        } else {
            values.put(key, SyncDateHelper.formatForDB(value, UTC));
        }
    }

    /**
     * Stores the date as text in the selected event's time zone (UTC when no event is selected);
     * null stores NULL.
     */
    public void putEventTimeZone(String key, Date value) {
        if (value == null) {
            values.putNull(key);
        } else {
            values.put(key, SyncDateHelper.formatForDB(value, Event.getSelectedEventTimeZone()));
        }
    }

    /**
     * Copies the stored date text of another object's column unchanged, so no time zone
     * conversion happens.
     */
    public void copyDateValueFromSyncObject(SyncObject source, String sourceKey, String destinationKey) {
        // A null source leaves this object untouched, while a missing or NULL source value stores
        // NULL here.
        if (source != null) {
            Object value = source.get(sourceKey);
            if (value == null) {
                values.putNull(destinationKey);
            } else {
                // Any held type is stored as its text; for a date column that text is already in
                // the stored format, so it is copied as it is.
                values.put(destinationKey, value.toString());
            }
        }
    }

    public SyncDateHelper getDateHelper() {
        // Created on first use and then reused for this object.
        if (dateHelper == null) {
            dateHelper = new SyncDateHelper();
        }
        return dateHelper;
    }

    /**
     * @return "col=value" pairs of the given columns, for toString
     */
    public String getFormattedValues(String... columns) {
        StringBuilder builder = new StringBuilder();
        if (columns != null) {
            for (String column : columns) {
                // The separator goes before every pair but the first. Unset columns print as
                // "null", so toString gives, for example, "Session pk=3, oid=null".
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(column).append('=').append(getAsString(column));
            }
        }
        return builder.toString();
    }

    /**
     * @return the property columns as JSON, with JSON booleans and numbers for the Boolean and
     *         number columns; unset columns are left out
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        // Walks only the declared properties, in map order, so held values that are not
        // properties, such as "_id", never reach the JSON. pk and last_sync are written here,
        // because the exclusion set is not consulted.
        for (Map.Entry<String, Class<?>> entry : propertyNamesAndTypes().entrySet()) {
            String column = entry.getKey();
            Class<?> type = entry.getValue();
            // Checking the raw value leaves out both unset columns and columns holding NULL.
            if (values.get(column) == null) {
                continue;
            }
            try {
                // The typed getters turn stored text back into JSON types, so "1" in a Boolean
                // column becomes true. A number getter gives null for text that does not parse,
                // and putting null removes the key, so such a column is left out.
                if (Boolean.class.equals(type)) {
                    json.put(column, getAsBoolean(column));
                } else if (Integer.class.equals(type)) {
                    json.put(column, getAsInteger(column));
                } else if (Long.class.equals(type)) {
                    json.put(column, getAsLong(column));
                } else if (Double.class.equals(type)) {
                    json.put(column, getAsDouble(column));
                } else {
                    // Date columns and all other columns are written as their stored text.
                    json.put(column, getAsString(column));
                }
            } catch (JSONException e) {
                // A put that throws, such as one given a non-finite Double, is logged and only
                // that column is skipped.
                CCLogger.error(TAG, "toJSON", "failed to write column " + column, e);
            }
        }
        return json;
    }

    //***************************************************
    //* Related assets
    //***************************************************

    /**
     * @return the first IMAGE_MAIN asset of this record, or null
     */
    public Asset imageMainAsset() {
        // Takes the first row the query returns; no order is requested, so with several main
        // images the choice rests on the database's row order.
        List<Asset> assets = assetsOfType("IMAGE_MAIN");
        return assets.isEmpty() ? null : assets.get(0);
    }

    public List<Asset> imageDetailAssets() {
        return assetsOfType("IMAGE_DETAIL");
    }

    public List<Asset> documentAssets() {
        return assetsOfType("DOCUMENT");
    }

    protected List<Asset> assetsOfType(String assetType) {
        // Assets point at this record by base table name and oid, so a record without an oid, or a
        // class whose table has no base name, gets an empty list without a query.
        String tableName = EntityMetadata.baseTableNameFor(EntityMetadata.tableNameForClass(getClass()));
        if (TextUtils.isEmpty(getOid()) || TextUtils.isEmpty(tableName)) {
            return new ArrayList<Asset>();
        }
        return findByCriteria(Asset.class,
                "entity_table_name = ? AND entity_record_oid = ? AND asset_type = ?",
                new String[] { tableName, getOid(), assetType });
    }

    //***************************************************
    //* Identity
    //***************************************************

    /**
     * True when the other object is of the same class and has the same oid.
     */
    public boolean sameAs(SyncObject other) {
        // Two objects without oids are never the same, not even an object compared with itself.
        return other != null
                && other.getClass().equals(getClass())
                && getOid() != null
                && getOid().equals(other.getOid());
    }

    /**
     * Objects of the same class with the same oid are equal; objects without an oid are equal
     * only to themselves.
     */
    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof SyncObject)) {
            return false;
        }
        SyncObject other = (SyncObject) object;
        // The class must match exactly, so a subclass instance with the same oid is not equal.
        return other.getClass().equals(getClass()) && getOid() != null && getOid().equals(other.getOid());
    }

    @Override
    public int hashCode() {
        String oid = getOid();
        // Consistent with equals: with an oid the hash comes from the class name plus the oid,
        // without one from identity. Changing the oid of an object held in a hashed collection
        // changes its hash, so it is no longer found there.
        return oid == null ? System.identityHashCode(this) : (getClass().getName() + oid).hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + getFormattedValues("pk", "oid");
    }

    //***************************************************
    //* Parcelable
    //***************************************************

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Set<Map.Entry<String, Object>> entries = values.valueSet();
        // The count comes first, so readValuesFromParcel knows how many key and value pairs
        // follow; the event oid is written last, in the order it is read back.
        dest.writeInt(entries.size());
        for (Map.Entry<String, Object> entry : entries) {
            dest.writeString(entry.getKey());
            // writeValue records each value's type, so String, Boolean, Integer, Long, Double and
            // byte[] values come back as the same types.
            dest.writeValue(entry.getValue());
        }
        dest.writeString(dbContext == null ? null : dbContext.getEventOid());
    }

    protected void readFromParcel(Parcel in) {
        readValuesFromParcel(in);
    }

    private void readValuesFromParcel(Parcel in) {
        values = new ContentValues();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readString();
            // Values go through putObject because ContentValues has no put that takes an Object.
            Object value = in.readValue(SyncObject.class.getClassLoader());
            putObject(values, key, value);
        }
        String contextOid = in.readString();
        // A null oid means the object used its class's database. Otherwise an event context for
        // that oid is rebuilt, so writes after unparceling reach the same event database.
        dbContext = contextOid == null ? null : new com.pelnenix.bearing.client.util.db.DBContext.EventDb(contextOid);
    }

    /**
     * Casts each element to the class; elements of another class are skipped.
     */
    public static <T> List<T> restoreObjectFromParcelableArray(Parcelable[] parcelables, Class<T> clazz) {
        List<T> toReturn = new ArrayList<T>();
        if (parcelables != null) {
            for (Parcelable parcelable : parcelables) {
                if (clazz.isInstance(parcelable)) {
                    toReturn.add(clazz.cast(parcelable));
                }
            }
        }
        return toReturn;
    }

    //***************************************************
    //* Finders
    //***************************************************

    public static <T extends SyncObject> T findFirstByOid(Class<T> clazz, String oid) {
        // An empty oid returns null without running a query.
        if (TextUtils.isEmpty(oid)) {
            return null;
        }
        // A limit of "1" reads at most one row; with no context, the class's own database is
        // searched.
        return first(select(clazz, null, false, "oid = ?", new String[] { oid }, null, "1"));
    }

    /**
     * Looks the oid up in the given database (for example the database of another event).
     */
    public static <T extends SyncObject> T findFirstByOid(Class<T> clazz, String oid,
            com.pelnenix.bearing.client.util.db.DBContext dbContext) {
        if (TextUtils.isEmpty(oid)) {
            return null;
        }
        // For an app class the given context is dropped by effectiveContext, and the app database
        // is searched instead.
        return first(select(clazz, dbContext, false, "oid = ?", new String[] { oid }, null, "1"));
    }

    /**
     * @return the row with this oid only when its column also holds the value, else null
     */
    public static <T extends SyncObject> T findFirstByOidWithFilter(Class<T> clazz, String oid, String column, String value) {
        if (TextUtils.isEmpty(oid) || TextUtils.isEmpty(column)) {
            return null;
        }
        if (value == null) {
            // A null value is matched with IS NULL because "= ?" never matches NULL in SQL. The
            // column name goes into the SQL text as given, so it must be a real column name.
            return first(select(clazz, null, false, "oid = ? AND " + column + " IS NULL", new String[] { oid }, null, "1"));
        }
        return first(select(clazz, null, false, "oid = ? AND " + column + " = ?", new String[] { oid, value }, null, "1"));
    }

    public static <T extends SyncObject> T findFirstByField(Class<T> clazz, String column, String value) {
        if (TextUtils.isEmpty(column)) {
            return null;
        }
        if (value == null) {
            // As above, null is matched with IS NULL, and the column name is placed directly into
            // the SQL text.
            return first(select(clazz, null, false, column + " IS NULL", null, null, "1"));
        }
        return first(select(clazz, null, false, column + " = ?", new String[] { value }, null, "1"));
    }

    /**
     * @param criteria a WHERE clause without "WHERE", used as given (it may end in an ORDER BY);
     *                 null matches every row
     */
    public static <T extends SyncObject> T findFirstByCriteria(Class<T> clazz, String criteria, String... args) {
        // emptyToNull turns an empty varargs array into no arguments, so criteria without
        // placeholders can be passed with no values.
        return first(select(clazz, null, false, criteria, emptyToNull(args), null, "1"));
    }

    public static <T extends SyncObject> List<T> findByCriteria(Class<T> clazz, String criteria) {
        return select(clazz, null, false, criteria, null, null, null);
    }

    public static <T extends SyncObject> List<T> findByCriteria(Class<T> clazz, String criteria, String orderBy) {
        return select(clazz, null, false, criteria, null, orderBy, null);
    }

    public static <T extends SyncObject> List<T> findByCriteria(Class<T> clazz, String criteria, String[] args) {
        return select(clazz, null, false, criteria, emptyToNull(args), null, null);
    }

    public static <T extends SyncObject> List<T> findByCriteria(Class<T> clazz, String criteria, String[] args, String orderBy) {
        return select(clazz, null, false, criteria, emptyToNull(args), orderBy, null);
    }

    /**
     * @return the rows whose column holds one of the values; an empty or null list gives an
     *         empty result
     */
    public static <T extends SyncObject> List<T> findByCriteria(Class<T> clazz, String column, List<String> inValues) {
        List<T> toReturn = new ArrayList<T>();
        if (inValues == null || inValues.isEmpty() || TextUtils.isEmpty(column)) {
            return toReturn;
        }
        // Runs one query per part of MAX_IN_ARGS values, so 1,200 values run as 500, 500 and 200.
        // Results are appended in part order and not merged, so a value listed in two parts can
        // bring its row twice.
        for (int start = 0; start < inValues.size(); start += MAX_IN_ARGS) {
            List<String> part = inValues.subList(start, Math.min(start + MAX_IN_ARGS, inValues.size()));
            toReturn.addAll(select(clazz, null, false, inClause(column, part.size()),
                    part.toArray(new String[part.size()]), null, null));
        }
        return toReturn;
    }

    /**
     * Reads from the given database (the class's own database when dbContext is null).
     */
    public static <T extends SyncObject> List<T> findByCriteria(boolean distinct, Class<T> clazz,
            com.pelnenix.bearing.client.util.db.DBContext dbContext, String criteria, String[] args,
            String orderBy, String limit) {
        return select(clazz, dbContext, distinct, criteria, emptyToNull(args), orderBy, limit);
    }

    public static <T extends SyncObject> List<T> allObjectsOfClass(Class<T> clazz) {
        return select(clazz, null, false, null, null, null, null);
    }

    public static <T extends SyncObject> List<T> allObjectsOfClass(Class<T> clazz,
            com.pelnenix.bearing.client.util.db.DBContext dbContext) {
        return select(clazz, dbContext, false, null, null, null, null);
    }

    public static int getCount(Class<? extends SyncObject> clazz) {
        return getCount(clazz, null);
    }

    /**
     * @return the number of rows matching the criteria (0 when the table cannot be read)
     */
    public static int getCount(Class<? extends SyncObject> clazz, String criteria) {
        // Any failure leaves the count at 0, the same result as an empty table.
        int count = 0;
        Cursor cursor = null;
        try {
            // Only COUNT(*) is selected, so the first column of the single row is the count; a
            // null criteria counts every row.
            cursor = query(clazz, null, false, new String[] { "COUNT(*)" }, criteria, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (DatabaseException | android.database.SQLException | net.sqlcipher.SQLException e) {
            CCLogger.error(TAG, "getCount", "count failed for " + clazz.getSimpleName() + ": " + e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Builds an object from the cursor's current row.
     */
    public static <T extends SyncObject> T newItem(Class<T> clazz, Cursor cursor) {
        // A class without a usable no-argument constructor gives null here, and the row is skipped
        // by select.
        T item = newInstance(clazz);
        if (item != null && cursor != null) {
            ContentValues row = new ContentValues();
            // The cursor must already be on a row, as the moveToNext loop in select ensures.
            DatabaseQueryHelper.cursorRowToContentValues(cursor, row);
            item.initialize(row);
        }
        return item;
    }

    /**
     * Deletes the rows with the given oids.
     *
     * @return the number of rows deleted
     */
    public static int delete(Class<? extends SyncObject> clazz, String[] oids) {
        int deleted = 0;
        if (oids == null || oids.length == 0) {
            return deleted;
        }
        // Always runs against the class's own database, never against an explicit event context.
        String table = EntityMetadata.tableNameForClass(clazz);
        // Deletes in parts of MAX_IN_ARGS oids. A part that fails is logged, the remaining parts
        // still run, and only rows from parts that succeeded are counted.
        for (int start = 0; start < oids.length; start += MAX_IN_ARGS) {
            String[] part = Arrays.copyOfRange(oids, start, Math.min(start + MAX_IN_ARGS, oids.length));
            try {
                deleted += deleteRows(clazz, null, table, inClause("oid", part.length), part);
            } catch (DatabaseException | android.database.SQLException | net.sqlcipher.SQLException e) {
                CCLogger.error(TAG, "delete", "delete failed for " + table + ": " + e.getMessage(), e);
            }
        }
        return deleted;
    }

    //***************************************************
    //* Writing
    //***************************************************

    /**
     * Saves with the updated_at already held, or now when none is held.
     *
     * @return the row id, or -1 when the row could not be written
     */
    public long save() {
        return saveWithUpdatedAt(null);
    }

    /**
     * Inserts the row, or updates the stored row with the same pk or oid. A missing oid is
     * generated and a missing created_at is set to now.
     *
     * @param updatedAtUTC the updated_at to store; null keeps the one held (now when none)
     * @return the row id, or -1 when the row could not be written
     */
    public long saveWithUpdatedAt(Date updatedAtUTC) {
        String table = EntityMetadata.tableNameForClass(getClass());
        Date now = new Date();
        // An explicit updatedAt always wins; otherwise a row read from the database keeps its
        // stored updated_at, and only an object without one gets now.
        if (updatedAtUTC != null) {
            setUpdatedAt(updatedAtUTC);
        } else if (values.get("updated_at") == null) {
            setUpdatedAt(now);
        }
        // created_at is only filled when missing, so saving again never moves it.
        if (values.get("created_at") == null) {
            setCreatedAt(now);
        }
        // The generated oid stays in the held values even if the write below fails, so a retry
        // reuses it.
        if (TextUtils.isEmpty(getOid())) {
            setOid(OidGenerator.generateOidString());
        }

        long rowId = -1L;
        try {
            // Values without a matching column are dropped; null means the table's columns could
            // not be read.
            ContentValues row = valuesForTable(table);
            if (row == null) {
                CCLogger.error(TAG, "saveWithUpdatedAt", "no database for table " + table + ", object not saved: " + this);
                return -1L;
            }
            // pk is taken out because the row is addressed by rowid below; it is added back only
            // for an insert.
            row.remove("pk");

            // Without a known pk, the stored row is found by oid, so an object built from server
            // data updates the existing row instead of adding a second one.
            long knownId = getId();
            if (knownId <= 0) {
                knownId = findRowId(table);
            }

            // The update goes by rowid. If it touches no row because that row was deleted in the
            // meantime, control falls through to an insert.
            if (knownId > 0 && updateRows(getClass(), dbContext, table, row, "rowid = ?",
                    new String[] { String.valueOf(knownId) }) > 0) {
                rowId = knownId;
            } else {
                // The insert reuses a known row id as pk when the table has that column, so the
                // object keeps the same id.
                if (knownId > 0 && tableHasColumn(table, "pk")) {
                    row.put("pk", knownId);
                }
                // CONFLICT_REPLACE means a row that clashes on a unique constraint is replaced by
                // this one instead of failing.
                rowId = insertRow(getClass(), dbContext, table, row);
            }
        } catch (DatabaseException | android.database.SQLException | net.sqlcipher.SQLException e) {
            // The cached columns are dropped, so the next write re-reads them in case the failure
            // came from a changed table.
            evictColumns(table);
            CCLogger.error(TAG, "saveWithUpdatedAt", "failed to save " + this + ": " + e.getMessage(), e);
            rowId = -1L;
        }

        // Only a positive row id is kept, so a failed write leaves the earlier pk in place.
        if (rowId > 0) {
            values.put("pk", rowId);
        }
        return rowId;
    }

    /**
     * Writes the values over the stored row with the same pk (or, without one, the same oid).
     * Nothing is inserted.
     *
     * @return the number of rows updated
     */
    public int update() {
        String table = EntityMetadata.tableNameForClass(getClass());
        int updated = 0;
        try {
            ContentValues row = valuesForTable(table);
            if (row == null) {
                return 0;
            }
            row.remove("pk");
            // With only pk held there is nothing to write, so no update is run with an empty
            // column list.
            if (row.size() == 0) {
                return 0;
            }
            long id = getId();
            // The pk is preferred and the oid is used only when there is none. A pk pointing at a
            // missing row therefore updates nothing, even when a row with the oid exists.
            if (id > 0) {
                updated = updateRows(getClass(), dbContext, table, row, "rowid = ?", new String[] { String.valueOf(id) });
            } else if (!TextUtils.isEmpty(getOid())) {
                updated = updateRows(getClass(), dbContext, table, row, "oid = ?", new String[] { getOid() });
            }
        } catch (DatabaseException | android.database.SQLException | net.sqlcipher.SQLException e) {
            evictColumns(table);
            CCLogger.error(TAG, "update", "failed to update " + this + ": " + e.getMessage(), e);
        }
        return updated;
    }

    /**
     * Deletes the stored row (by pk, or by oid when the pk is unknown).
     *
     * @return the number of rows deleted
     */
    public long delete() {
        String table = EntityMetadata.tableNameForClass(getClass());
        long deleted = 0;
        try {
            long id = getId();
            if (id > 0) {
                deleted = deleteRows(getClass(), dbContext, table, "rowid = ?", new String[] { String.valueOf(id) });
            }
            // A pk that matches no row falls back to the oid, so an object with a stale pk still
            // removes its row.
            if (deleted == 0 && !TextUtils.isEmpty(getOid())) {
                deleted = deleteRows(getClass(), dbContext, table, "oid = ?", new String[] { getOid() });
            }
        } catch (DatabaseException | android.database.SQLException | net.sqlcipher.SQLException e) {
            CCLogger.error(TAG, "delete", "failed to delete " + this + ": " + e.getMessage(), e);
        }
        return deleted;
    }

    /**
     * Compares the held values with the stored row of the same oid (or pk). Columns that are not
     * held, and ignorable columns, are not compared.
     *
     * @return true when no such row is stored or a held value differs from it
     */
    public boolean hasChanged() {
        SyncObject stored = null;
        // Unlike update and delete, the stored row is found by oid first, and by rowid only when
        // there is no oid.
        if (!TextUtils.isEmpty(getOid())) {
            stored = first(select(getClass(), dbContext, false, "oid = ?", new String[] { getOid() }, null, "1"));
        } else if (getId() > 0) {
            stored = first(select(getClass(), dbContext, false, "rowid = ?", new String[] { String.valueOf(getId()) }, null, "1"));
        }
        if (stored == null) {
            return true;
        }
        // Only keys this object holds are compared, so a partly filled object counts as unchanged
        // when the columns it holds match.
        for (String column : values.keySet()) {
            if (isIgnorableColumn(column)) {
                continue;
            }
            // propertyType is null for keys that are not properties, and such values are compared
            // as text.
            if (!sameValue(propertyType(column), column, stored)) {
                return true;
            }
        }
        return false;
    }

    private boolean sameValue(Class<?> type, String column, SyncObject stored) {
        // When either side is NULL, the values count as the same only if both are.
        if (get(column) == null || stored.get(column) == null) {
            return get(column) == null && stored.get(column) == null;
        }
        if (Boolean.class.equals(type)) {
            // Typed comparison treats different stored forms alike: "1" and "true" in a Boolean
            // column are both true, and "5.0" and 5 in an Integer column are both 5.
            return equalObjects(getAsBoolean(column), stored.getAsBoolean(column));
        } else if (Integer.class.equals(type) || Long.class.equals(type)) {
            return equalObjects(getAsLong(column), stored.getAsLong(column));
        } else if (Double.class.equals(type)) {
            return equalObjects(getAsDouble(column), stored.getAsDouble(column));
        } else if (Date.class.equals(type)) {
            // Dates compare by instant, with both sides parsed as UTC; if either side fails to
            // parse, the raw text is compared below.
            Date mine = getAsUTCDate(column);
            Date theirs = stored.getAsUTCDate(column);
            if (mine != null && theirs != null) {
                return mine.getTime() == theirs.getTime();
            }
        }
        return TextUtils.equals(getAsString(column), stored.getAsString(column));
    }

    private static boolean equalObjects(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    //***************************************************
    //* Database access
    //***************************************************

    /**
     * @return the database (app or event) of the class, from its DBContext annotation (event
     *         when none)
     */
    protected static DBContext.DBContextType dbContextTypeFor(Class<?> clazz) {
        // Walks up from the class itself, so the nearest annotated class wins and a subclass
        // without the annotation takes its parent's; reaching Object ends the walk.
        for (Class<?> c = clazz; c != null && !Object.class.equals(c); c = c.getSuperclass()) {
            DBContext annotation = c.getAnnotation(DBContext.class);
            if (annotation != null) {
                return annotation.value();
            }
        }
        return DBContext.DBContextType.EVENT;
    }

    /**
     * An explicit context counts only for event classes; app classes always use the app database.
     */
    private static com.pelnenix.bearing.client.util.db.DBContext effectiveContext(Class<?> clazz,
            com.pelnenix.bearing.client.util.db.DBContext dbContext) {
        if (dbContext == null || dbContextTypeFor(clazz) == DBContext.DBContextType.APP) {
            return null;
        }
        return dbContext;
    }

    private static DatabaseQueryHelper queryHelper() {
        return StorageManager.getInstance().getDatabaseQueryHelper();
    }

    private static Cursor query(Class<?> clazz, com.pelnenix.bearing.client.util.db.DBContext dbContext,
            boolean distinct, String[] columns, String selection, String[] args, String orderBy, String limit) {
        // The cast is unchecked; every caller passes a SyncObject class.
        String table = EntityMetadata.tableNameForClass((Class<? extends SyncObject>) clazz);
        com.pelnenix.bearing.client.util.db.DBContext context = effectiveContext(clazz, dbContext);
        // An explicit event context is queried directly; otherwise the class's database type picks
        // the app database or the current event database.
        if (context != null) {
            return queryHelper().query(context, distinct, table, columns, selection, args, null, null, orderBy, limit);
        }
        return queryHelper().query(dbContextTypeFor(clazz), distinct, table, columns, selection, args, null, null, orderBy, limit);
    }

    /**
     * Reads the matching rows; a failing query is logged and gives an empty list.
     */
    private static <T extends SyncObject> List<T> select(Class<T> clazz,
            com.pelnenix.bearing.client.util.db.DBContext dbContext, boolean distinct, String selection,
            String[] args, String orderBy, String limit) {
        List<T> toReturn = new ArrayList<T>();
        // A null class gives an empty list instead of failing.
        if (clazz == null) {
            return toReturn;
        }
        com.pelnenix.bearing.client.util.db.DBContext context = effectiveContext(clazz, dbContext);
        Cursor cursor = null;
        try {
            // An empty selection becomes null so every row is read, and null columns select all
            // columns.
            cursor = query(clazz, context, distinct, null, TextUtils.isEmpty(selection) ? null : selection,
                    args, orderBy, limit);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    T item = newItem(clazz, cursor);
                    // Each object remembers the effective context, which is null for app classes,
                    // so its later save, update and delete go back to the database it came from.
                    if (item != null) {
                        ((SyncObject) item).dbContext = context;
                        toReturn.add(item);
                    }
                }
            }
        } catch (DatabaseException | android.database.SQLException | net.sqlcipher.SQLException e) {
            // A failing query is logged, and any rows read before the failure are still returned.
            CCLogger.error(TAG, "select", String.format("query failed for %s where %s: %s",
                    clazz.getSimpleName(), selection, e.getMessage()), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return toReturn;
    }

    private static <T> T first(List<T> list) {
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    private static <T extends SyncObject> T newInstance(Class<T> clazz) {
        try {
            // Needs an accessible no-argument constructor; a subclass without one produces no
            // objects from select.
            return clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            CCLogger.error(TAG, "newInstance", "cannot create " + clazz, e);
            return null;
        }
    }

    private static String[] emptyToNull(String[] args) {
        return args == null || args.length == 0 ? null : args;
    }

    private static String inClause(String column, int count) {
        // inClause("oid", 3) gives "oid IN (?,?,?)". The callers return early on empty input, so a
        // count of 0 is never passed here.
        StringBuilder builder = new StringBuilder(column).append(" IN (");
        for (int i = 0; i < count; i++) {
            builder.append(i == 0 ? "?" : ",?");
        }
        return builder.append(')').toString();
    }

    /**
     * @return the row id of the stored row with this object's oid, or -1
     */
    private long findRowId(String table) {
        if (TextUtils.isEmpty(getOid())) {
            return -1L;
        }
        long id = -1L;
        Cursor cursor = null;
        try {
            // Reads SQLite's implicit rowid, the same key that save uses for its update. Query
            // errors are not caught here and reach the handler in saveWithUpdatedAt.
            cursor = query(getClass(), dbContext, false, new String[] { "rowid" }, "oid = ?", new String[] { getOid() }, null, "1");
            if (cursor != null && cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return id;
    }

    /**
     * The held values that the table has a column for. Values without a column (for example
     * "_id" of a list cursor) are left out.
     *
     * @return the values to write, or null when the table cannot be read
     */
    private ContentValues valuesForTable(String table) {
        Set<String> columns = tableColumns(table, false);
        if (columns == null) {
            return null;
        }
        boolean refreshed = false;
        LinkedHashMap<String, Class<?>> types = propertyNamesAndTypes();
        ContentValues row = new ContentValues();
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            String key = entry.getKey();
            // The first value without a column triggers at most one reload per call; after that,
            // keys still missing, such as "_id", are left out without further reads.
            if (!columns.contains(key) && !refreshed) {
                // The table may have gained columns since they were read (ALTER TABLE)
                columns = tableColumns(table, true);
                refreshed = true;
                if (columns == null) {
                    return null;
                }
            }
            if (columns.contains(key)) {
                // Each kept value is converted by its declared type, so text read from a cursor is
                // written back as Boolean or number.
                putObject(row, key, typedValue(types.get(key), entry.getValue()));
            }
        }
        return row;
    }

    private boolean tableHasColumn(String table, String column) {
        Set<String> columns = tableColumns(table, false);
        // Uses the cache without reloading, so a pk column added after the last read is not seen
        // until the cache is refreshed.
        return columns != null && columns.contains(column);
    }

    private String columnsCacheKey(String table) {
        com.pelnenix.bearing.client.util.db.DBContext context = effectiveContext(getClass(), dbContext);
        String database;
        // All app classes share one entry per table, whatever context an object holds.
        if (dbContextTypeFor(getClass()) == DBContext.DBContextType.APP) {
            database = "app";
        } else if (context != null) {
            database = "event:" + context.getEventOid();
        } else {
            // Without an explicit context the key names the current event database, so switching
            // events gives separate entries instead of reusing another event's columns.
            database = "event:" + StorageManager.getEventDatabaseOid();
        }
        // The key joins the database part and the table with a bar, for example "app|" followed by
        // the table name.
        return database + "|" + table;
    }

    private Set<String> tableColumns(String table, boolean reload) {
        String key = columnsCacheKey(table);
        // A reload skips the cache read, always queries, and then replaces the entry.
        if (!reload) {
            synchronized (tableColumnsCache) {
                Set<String> cached = tableColumnsCache.get(key);
                if (cached != null) {
                    return cached;
                }
            }
        }
        // Read outside the lock: the query may wait for a transaction of another thread, which
        // may itself be saving and asking for columns.
        Set<String> columns = null;
        Cursor cursor = null;
        try {
            // A limit of "0" returns no rows, but the cursor still carries the table's column
            // names.
            cursor = query(getClass(), dbContext, false, null, null, null, null, "0");
            if (cursor != null) {
                // Stored unmodifiable because the same set is handed to every caller.
                columns = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(cursor.getColumnNames())));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // A failed read is not cached, and query errors propagate to the caller. Two threads that
        // miss at the same time may both query, and the later put wins.
        if (columns != null) {
            synchronized (tableColumnsCache) {
                tableColumnsCache.put(key, columns);
            }
        }
        return columns;
    }

    private void evictColumns(String table) {
        synchronized (tableColumnsCache) {
            // Removes only the entry for this object's current database and table.
            tableColumnsCache.remove(columnsCacheKey(table));
        }
    }

    /**
     * The open database of an explicit event context, or null for the class's own database.
     */
    private static SQLiteDatabaseHolder contextDatabase(Class<?> clazz,
            com.pelnenix.bearing.client.util.db.DBContext dbContext) {
        com.pelnenix.bearing.client.util.db.DBContext context = effectiveContext(clazz, dbContext);
        // When the context names the event database that is already current, returning null sends
        // the write through the normal query helper.
        if (context == null || TextUtils.equals(context.getEventOid(), StorageManager.getEventDatabaseOid())) {
            return null;
        }
        DatabaseHelper helper = StorageManager.getInstance().getEventDatabaseOpenHelper(context);
        if (helper == null) {
            // The thrown DatabaseException is caught by this class's write methods, which log it
            // and report no rows written.
            throw new DatabaseException("no database for event " + context.getEventOid());
        }
        return helper.getWritableDatabase();
    }

    private static long insertRow(Class<?> clazz, com.pelnenix.bearing.client.util.db.DBContext dbContext,
            String table, ContentValues row) {
        SQLiteDatabaseHolder db = contextDatabase(clazz, dbContext);
        if (db != null) {
            // Both paths replace a row that clashes on a unique constraint instead of failing.
            return db.insertWithOnConflict(table, null, row, SQLiteDatabase.CONFLICT_REPLACE);
        }
        return queryHelper().insertWithOnConflict(dbContextTypeFor(clazz), table, null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static int updateRows(Class<?> clazz, com.pelnenix.bearing.client.util.db.DBContext dbContext,
            String table, ContentValues row, String where, String[] args) {
        // Same dispatch as insertRow: an open database of another event when there is one,
        // otherwise the helper for the class's database type.
        SQLiteDatabaseHolder db = contextDatabase(clazz, dbContext);
        if (db != null) {
            return db.update(table, row, where, args);
        }
        return queryHelper().update(dbContextTypeFor(clazz), table, row, where, args);
    }

    private static int deleteRows(Class<?> clazz, com.pelnenix.bearing.client.util.db.DBContext dbContext,
            String table, String where, String[] args) {
        SQLiteDatabaseHolder db = contextDatabase(clazz, dbContext);
        if (db != null) {
            return db.delete(table, where, args);
        }
        return queryHelper().delete(dbContextTypeFor(clazz), table, where, args);
    }

    //***************************************************
    //* Value conversion
    //***************************************************

    private static void putObject(ContentValues target, String key, Object value) {
        // ContentValues has one put per type, so the runtime type picks the overload; a null
        // stores NULL.
        if (value == null) {
            target.putNull(key);
        } else if (value instanceof String) {
            target.put(key, (String) value);
        } else if (value instanceof Boolean) {
            target.put(key, (Boolean) value);
        } else if (value instanceof Integer) {
            target.put(key, (Integer) value);
        } else if (value instanceof Long) {
            target.put(key, (Long) value);
        } else if (value instanceof Double) {
            target.put(key, (Double) value);
        } else if (value instanceof Float) {
            target.put(key, (Float) value);
        } else if (value instanceof Short) {
            target.put(key, (Short) value);
        } else if (value instanceof Byte) {
            target.put(key, (Byte) value);
        } else if (value instanceof byte[]) {
            target.put(key, (byte[]) value);
        } else {
            // Any other type, such as a Date, is stored as its toString text.
            target.put(key, value.toString());
        }
    }

    /**
     * Values read back from a cursor are text; Boolean and number columns are written with their
     * own type again, so 1/0 booleans and numbers compare as such in SQL.
     */
    private static Object typedValue(Class<?> type, Object value) {
        // NULL values, blobs and values of keys that are not properties pass through unchanged.
        if (value == null || type == null || value instanceof byte[]) {
            return value;
        }
        if (Boolean.class.equals(type)) {
            // Boolean columns follow toBoolean: "yes" gives true, while "no" and any other
            // unlisted text give false.
            return toBoolean(value);
        } else if (Integer.class.equals(type) || Long.class.equals(type)) {
            Number number = toNumber(value);
            // A fraction is kept: text "12.5" in an Integer column is written as the Double 12.5,
            // "12" as the Long 12, and "abc" stays text.
            if (number instanceof Double) {
                return number;
            }
            return number == null ? value : Long.valueOf(number.longValue());
        } else if (Double.class.equals(type)) {
            Number number = toNumber(value);
            // Text "3" in a Double column is written as 3.0; text that is not a number stays as it
            // is.
            return number == null ? value : Double.valueOf(number.doubleValue());
        }
        return value;
    }

    private static Boolean toBoolean(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            // Any non-zero number is true, including 0.5.
            return ((Number) value).doubleValue() != 0;
        }
        String text = value.toString().trim();
        // Only the listed words count as true, so a number held as text, such as "2", gives false
        // while the Integer 2 gives true.
        return "1".equals(text) || "t".equalsIgnoreCase(text) || "true".equalsIgnoreCase(text)
                || "y".equalsIgnoreCase(text) || "yes".equalsIgnoreCase(text);
    }

    private static Number toNumber(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof Number) {
            return (Number) value;
        } else if (value instanceof Boolean) {
            // true counts as 1 and false as 0, boxed as Integer.
            return ((Boolean) value) ? 1 : 0;
        }
        String text = value.toString().trim();
        if (text.length() == 0) {
            return null;
        }
        try {
            // Long is tried first, so whole numbers keep full precision. "1e3" fails that and
            // becomes the Double 1000.0, while "abc" fails both and gives null.
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            try {
                return Double.valueOf(text);
            } catch (NumberFormatException e2) {
                return null;
            }
        }
    }
}
