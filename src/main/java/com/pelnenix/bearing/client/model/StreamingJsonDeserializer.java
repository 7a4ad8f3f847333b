/*
 * Streams a JSON array of wrapped records into one SQLite table without building a full object
 * tree. Each array element is expected as an object whose first key names the record's class and
 * whose value holds the fields. Only fields that match the table's columns are kept, plus oid; the
 * column names come from a one-row query. deserializeAndSaveObjects first parses the whole array
 * to collect oids and look up the pks already stored for them. It then parses the array again and
 * saves records in transactions of up to 200, replacing rows on conflict and reusing pks that
 * already exist.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.sync.ContentValuesRecycler;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncException;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StreamingJsonDeserializer {
    private static final String TAG = StreamingJsonDeserializer.class.getSimpleName();

    private JsonFactory jsonFactory = new JsonFactory();
    private DatabaseQueryHelper databaseQueryHelper;
    private ContentValuesRecycler recycler;
    /**
     * Column names of tableName. This is null until initWithDatabaseTable runs, and while it is
     * null buildObject reads nothing and returns null.
     */
    private List<String> columns;
    String tableName;
    /**
     * Rows saved by the current deserializeAndSaveObjects call. It is reset there and incremented
     * inside each chunk's transaction.
     */
    protected long affectedRows;

    /**
     * Failure from the latest chunk's transaction. It is cleared when each ObjectDBTransaction is
     * built and read after executeInTransaction returns false.
     */
    protected Exception exception;


    /**
     * Leaves tableName and columns null, so initWithDatabaseTable must run before objects can be
     * built.
     */
    public StreamingJsonDeserializer() {}

    public StreamingJsonDeserializer(String tableName) {
        this.tableName = tableName;
        this.initWithDatabaseTable(tableName);
    }

    public DatabaseQueryHelper getDatabaseQueryHelper() {
        if(databaseQueryHelper == null) {
            this.databaseQueryHelper = StorageManager.getInstance().getDatabaseQueryHelper();
        }
        return databaseQueryHelper;
    }

    /**
     * The pool is created lazily. buildObject obtains each ContentValues from it, and callers hand
     * the object back with recycle once its values are read or saved, so the object must not be
     * used after that.
     */
    public ContentValuesRecycler getContentValuesRecycler() {
        if(recycler == null) {
            recycler = new ContentValuesRecycler();
        }
        return recycler;
    }

    public void initWithDatabaseTable(String tableName) {
        this.tableName = tableName;
        this.columns = columnsForTable(tableName);
    }

    /**
     * Reads the column names from the cursor of a one-row query, and these names are available
     * even when the table holds no rows. A null name, a null cursor or a DatabaseException each
     * give an empty list, and then only the always-kept keys end up in built objects.
     */
    List<String> columnsForTable(String tableName) {
        if(tableName == null) {
            return Collections.emptyList();
        }
        DatabaseQueryHelper dbHelper = StorageManager.getInstance().getDatabaseQueryHelper();
        Cursor cursor = null;
        try {
            String query = String.format("SELECT * FROM %s LIMIT 1", tableName);
            cursor = dbHelper.cursorForRawQuery(query);
            if(cursor == null) {
                return Collections.emptyList();
            }
            return Arrays.asList(cursor.getColumnNames());
        }
        catch (DatabaseException e) {
            return Collections.emptyList();
        }
        finally {
            if(cursor != null) {cursor.close();}
        }
    }

    /**
     *
     * @param objects JSON array string that we will need to retrieve the
     *                affected oids.
     * @return List of oids from the JSON.
     */
    protected List<String> oidsAffected(String objects) {
        JsonParser jParser = null;
        List<String> oids = null;

        try {
            jParser = jsonFactory.createParser(objects);
            if(jParser.nextToken() == JsonToken.START_ARRAY) {
                // Each element is read as {"ClassName": {...}}. After START_OBJECT one token moves
                // onto the wrapper key, buildObject reads the inner object, and the step at the
                // loop's end passes the wrapper's END_OBJECT.
                while(jParser.nextToken() != JsonToken.END_ARRAY) {
                    if(jParser.getCurrentToken() == JsonToken.START_OBJECT) {
                        jParser.nextToken();
                        ContentValues object = this.buildObject(jParser, "oid");
                        if(object != null) {
                            if(oids == null) {
                                oids = new ArrayList<>();
                            }

                            oids.add(object.getAsString("oid"));
                            this.getContentValuesRecycler().recycle(object);
                        }
                    }

                    // step past the end of the wrapping object
                    jParser.nextToken();
                }
            }
        }
        catch (IOException e) {
            // A parse error ends the scan, but the oids found so far are still returned.
            CCLogger.error(TAG, "oidsAffected: ", "encountered error " + e.getMessage());
        }
        finally {
            if(jParser != null) {
                try {jParser.close();} catch (IOException e) {}
            }
        }

        if(oids == null) {
            // An empty list is returned rather than null, so callers can call size() directly.
            oids = Collections.emptyList();
        }

        return oids;
    }

    /**
     * Returns the count of saves that gave a positive result. An IOException ends parsing and
     * returns the count so far.
     */
    public long deserializeAndSaveObjects(String objectJsonArray)
        throws SyncException, DatabaseException
    {
        JsonParser jParser = null;
        //get the already existing pks for these oids so that objects
        //which already have records keep their pk
        Map<String, String> oidPkMap = getExistingOids(objectJsonArray);

        this.affectedRows = 0;

        boolean success;

        try {
            // Opens a second parser over the same string, because the first pass in
            // getExistingOids used up its own.
            jParser = jsonFactory.createParser(objectJsonArray);

            // Input that does not start with [ saves nothing and returns 0. Example: 450 objects
            // are saved in chunks of 200, 200 and 50, and the third chunk consumes END_ARRAY. With
            // exactly 200 objects, the second chunk reads END_ARRAY at once and saves nothing. An
            // empty array runs one chunk that only consumes END_ARRAY.
            if(jParser.nextToken() == JsonToken.START_ARRAY) {
                // The loop ends once a transaction has consumed END_ARRAY, or at the first chunk
                // that fails.
                while (jParser.getCurrentToken() != JsonToken.END_ARRAY) {

                    //each transaction saves a limited chunk of objects
                    success = getDatabaseQueryHelper().executeInTransaction(DBContext.DBContextType.EVENT,
                            new ObjectDBTransaction(jParser, oidPkMap));

                    // A failed chunk is thrown as a SyncException (a parse error wrapped). Rows
                    // committed by earlier chunks stay saved.
                    if(!success) {
                        throw exception instanceof SyncException ? (SyncException) exception : new SyncException(exception);
                    }
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (jParser != null) {
                try {jParser.close();} catch (IOException e) {}
            }
        }

        return this.affectedRows;
    }

    /**
     * Maps each incoming oid that already has a row in tableName to its stored pk, and oids with
     * no row are absent from the map. A DatabaseException clears the pairs collected so far, so
     * those records are saved without a reused pk.
     */
    private Map<String, String> getExistingOids(String objectJsonArray) {

        List<String> oidsForObjects = this.oidsAffected(objectJsonArray);
        String where = this.buildWhereClause(oidsForObjects.size());

        Cursor cursor = null;
        Map<String, String> oidPkMap = null;

        // Batches of 500 keep each query's bound arguments under SQLite's cap on parameters per
        // statement. Example: 1200 oids give ceil(1200/500f) = 3 batches, over indices [0,500),
        // [500,1000) and [1000,1200), with end clamped to the list size.
        if(oidsForObjects.size() > 500) {
            String[] oidArray = oidsForObjects.toArray(new String[oidsForObjects.size()]);
            int numberOfLoops = (int) Math.ceil(oidsForObjects.size()/500F);
            int start = 0;
            int end = 500;
            where = this.buildWhereClause(end);

            for (int i = 0; i < numberOfLoops; i++) {
                if (end > oidsForObjects.size()) {
                    end = oidsForObjects.size();
                }

                try {
                    cursor = getDatabaseQueryHelper().cursorForQuery(
                            tableName,
                            new String[]{"oid", "pk"},
                            where,
                            Arrays.copyOfRange(oidArray, start, end),
                            null,
                            null,
                            null,
                            DBContext.DBContextType.EVENT);

                    // A null cursor gives up on all batches, including the pairs already read from
                    // earlier ones.
                    if (cursor == null) {return Collections.emptyMap();}

                    String pk = null, oid = null;
                    while(cursor.moveToNext()) {
                        if(oidPkMap == null) {
                            oidPkMap = new HashMap<>();
                        }
                        pk = cursor.getString(cursor.getColumnIndex("pk"));
                        oid = cursor.getString(cursor.getColumnIndex("oid"));
                        oidPkMap.put(oid, pk);
                    }
                    start += 500;
                    end += 500;
                }
                catch (DatabaseException e) {
                    if(oidPkMap != null) {
                        oidPkMap.clear();
                    }
                }
                finally {
                    if(cursor != null) cursor.close();
                }
            }
        }
        else {
            try {
                cursor = getDatabaseQueryHelper().cursorForQuery(
                        tableName,
                        new String[] {"oid", "pk"},
                        where,
                        oidsForObjects.toArray(new String[oidsForObjects.size()]),
                        null,
                        null,
                        null,
                        DBContext.DBContextType.EVENT);

                if(cursor == null) {return Collections.emptyMap();}

                String pk = null, oid = null;
                while(cursor.moveToNext()) {
                    if(oidPkMap == null) {oidPkMap = new HashMap<>();}
                    pk = cursor.getString(cursor.getColumnIndex("pk"));
                    oid = cursor.getString(cursor.getColumnIndex("oid"));
                    oidPkMap.put(oid, pk);
                }
            }
            catch (DatabaseException e) {
                if(oidPkMap != null) {oidPkMap.clear();}
            }
            finally {
                if(cursor != null) {cursor.close();}
            }
        }

        if(oidPkMap == null) {
            oidPkMap = Collections.emptyMap();
        }

        return oidPkMap;
    }

    /**
     * Builds one ? per oid for binding. For 3 it appends "oid IN (?,?,?," and then drops the
     * trailing comma, giving "oid IN (?,?,?)". Zero oids give an empty string.
     */
    String buildWhereClause(int numberOfOids) {
        if(numberOfOids == 0) {
            return "";
        }
        StringBuilder whereClause = new StringBuilder("oid IN (");
        for(int i = 0; i < numberOfOids; i++) {
            whereClause.append("?,");
        }
        return whereClause.toString().substring(0, whereClause.toString().length() - 1) + ")";
    }

    /**
     * Checks a record's wrapper key against the expected table. The key is converted with
     * StringUtility.toCamelCase and mapped through EntityMetadata.tableNameForClassName. A null
     * tableName accepts any key, while a mismatch throws and fails the current chunk.
     */
    protected void tableNameMatches(String fieldName) throws SyncException {
        String camelCaseClassName = StringUtility.toCamelCase(fieldName, false);

        String classTableName = EntityMetadata.tableNameForClassName(camelCaseClassName);

        if(this.tableName != null) {
            if(!classTableName.equals(this.tableName)) {
                throw new SyncException(String.format("unexpected table name %s found where %s was expected.  Class name: %s",
                        classTableName, this.tableName, camelCaseClassName)
                );
            }
        }
    }

    /**
     * Copying the stored pk into the new values makes the conflict-replace write keep the pk
     * already held for that oid.
     */
    private void insertMatchingPk(Map<String, String> oidPkMap, ContentValues object) {
        String oid = object.getAsString("oid");
        if(oidPkMap.containsKey(oid)) {
            object.put("pk", oidPkMap.get(object.getAsString("oid")));
        }
    }

    /**
     * With CONFLICT_REPLACE, SQLite deletes any row that clashes on a unique constraint before
     * inserting, so a resent record replaces the row it clashes with.
     */
    public long saveObject(ContentValues object) {
        return getDatabaseQueryHelper().insertWithOnConflict(
                DBContext.DBContextType.EVENT,
                this.tableName,
                null,
                object,
                SQLiteDatabase.CONFLICT_REPLACE
        );
    }

    /**
     * Reads one record's inner object. It starts with the parser just before that object's
     * START_OBJECT and leaves it on the object's END_OBJECT. Keys in keysToSkip are always stored
     * as strings, whether or not the table has such a column, and other keys are stored only when
     * they name a column. Returns null when columns was never set or when the next token is not
     * START_OBJECT.
     */
    private ContentValues buildObject(JsonParser jParser, String... keysToSkip) throws IOException {
        ContentValues object = null;

        if(this.columns != null) {
            if(jParser.nextToken() != JsonToken.START_OBJECT) {
                CCLogger.warn(TAG, "buildObject: ", "unexpected location = " + jParser.getCurrentToken());
            }
            else {
                object = this.getContentValuesRecycler().obtain();

                List<String> alwaysSkip = null;
                if(keysToSkip != null) {
                    alwaysSkip = Arrays.asList(keysToSkip);
                }

                // A key with no matching column is not consumed together with its value, so the
                // next pass reads the value token itself. Scalars fall through, and an array or
                // object is skipped by the branch below.
                while(jParser.nextToken() != JsonToken.END_OBJECT) {
                    JsonToken currentjToken = jParser.getCurrentToken();
                    if(currentjToken == JsonToken.FIELD_NAME) {
                        String fieldName = jParser.getCurrentName();

                        if(alwaysSkip != null && alwaysSkip.contains(fieldName)) {
                            jParser.nextToken();
                            object.put(fieldName, jParser.getValueAsString());
                        }
                        else if(this.columns.contains(fieldName)) {
                            jParser.nextToken();
                            // Example: {"name":"A","count":3,"ok":true,"score":1.5} stores name as
                            // a String, count as a Long and ok as a Boolean, provided each is a
                            // column, and leaves score out.
                            if (jParser.getCurrentToken() == JsonToken.VALUE_NULL) {
                                object.putNull(fieldName);
                            }
                            else if (jParser.getCurrentToken() == JsonToken.VALUE_STRING) {
                                object.put(fieldName, jParser.getValueAsString());
                            }
                            else if(jParser.getCurrentToken() == JsonToken.VALUE_FALSE ||
                                    jParser.getCurrentToken() == JsonToken.VALUE_TRUE) {
                                object.put(fieldName, jParser.getValueAsBoolean());
                            }
                            else if(jParser.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
                                // Integers are read as long, so timestamps and large ids keep
                                // their value. Floats and other types are dropped.
                                object.put(fieldName, jParser.getValueAsLong());
                            }
                            //other value types are not stored; an object or array is skipped whole
                            jParser.skipChildren();
                        }
                        //fields without a matching column are not stored
                    }
                    else if(currentjToken == JsonToken.START_ARRAY || currentjToken == JsonToken.START_OBJECT) {
                        JsonToken end = JsonToken.START_ARRAY == currentjToken ? JsonToken.END_ARRAY : JsonToken.END_OBJECT;
                        // Nested structures inside it are skipped whole, so the skip stops at its
                        // own end token.
                        while(jParser.nextToken() != end) {
                            //skip nested arrays and objects
                            jParser.skipChildren();
                        }
                    }
                }
            }
        }

        return object;
    }

    /**
     * Saves one chunk of records from a parser it shares with deserializeAndSaveObjects, so each
     * instance picks up where the previous chunk stopped.
     */
    class ObjectDBTransaction extends DBTransaction {

        /**
         * This flag belongs to each instance, so the first record of every chunk has its wrapper
         * key checked.
         */
        boolean hasVerifiedTableName = false;
        JsonParser jParser;
        Map<String, String> oidPkMap;

        ObjectDBTransaction(JsonParser jParser, Map<String, String> oidPkMap) {
            this.jParser = jParser;
            this.oidPkMap = oidPkMap;
            // Clears the outer exception so that a failure read later belongs to this chunk.
            exception = null;
        }

        @Override
        public boolean runWithDb(SQLiteDatabaseHolder db) {

            ContentValues object = null;
            int counter = 0;
            int numberToDownSync = 200;

            try {
                // The counter is tested first, so a full chunk stops without reading another token
                // and leaves the next element for the following transaction.
                while(counter < numberToDownSync && jParser.nextToken() != JsonToken.END_ARRAY) {
                    if(jParser.getCurrentToken() == JsonToken.START_OBJECT) {
                        jParser.nextToken();
                        if(!this.hasVerifiedTableName) {
                            tableNameMatches(jParser.getCurrentName());
                            this.hasVerifiedTableName = true;
                        }
                        object = buildObject(jParser, "oid");
                        if(object != null) {
                            insertMatchingPk(this.oidPkMap, object);
                            // Every saved row gets its updated_by column set to "S".
                            object.put("updated_by", "S");
                            if(saveObject(object)>0) {
                                affectedRows++;
                            }
                            getContentValuesRecycler().recycle(object);
                        }
                        else {
                            // A record that built nothing still counts toward the chunk, but it
                            // skips the step past the wrapper's end.
                            counter++;
                            continue;
                        }
                    }
                    // step past the end of the wrapping object
                    jParser.nextToken();
                    counter++;
                }
            }
            catch (IOException|SyncException e){
                e.printStackTrace();
                // Hands the failure to deserializeAndSaveObjects through the outer field, and
                // returning false makes that method throw.
                exception = e;
                return false;
            }

            return true;
        }
    }
}
