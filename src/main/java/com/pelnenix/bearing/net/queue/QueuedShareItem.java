/*
 * Describes one deferred hub request: its HTTP method, URL, the table name and oid identifying the
 * record, and a last-updated time. Items are built from a SyncObject or from a raw oid and table
 * name, serialised with toJSON and rebuilt with fromJson. getItem maps the stored table name back
 * to a model class to reload the record by oid.
 */
package com.pelnenix.bearing.net.queue;

import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.net.objectiveresource.ClassUtility;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.JSONStringUtility;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class QueuedShareItem
{
    public enum Method { PUT, POST, GET, DELETE }

    private static final String TAG = QueuedShareItem.class.getSimpleName();

    private String _tableName;
    private String _oid;
    private String _url;
    private Method _method;
    private Date _updatedAt;

    /**
     * With this constructor _oid and _tableName stay null, and _updatedAt is the construction
     * time.
     */
    public QueuedShareItem(Method method, String url) {
        _url = url;
        _method = method;
        _updatedAt = new Date();
    }

    public QueuedShareItem(Method method, String url, SyncObject item) {
        this(method, url);
        _oid = item.getOid();
        _tableName = EntityMetadata.tableNameForClass(item.getClass());
    }

    public QueuedShareItem(Method method, String url, String oid, String tableName) {
        this(method, url);
        _oid = oid;
        _tableName = tableName;
    }

    public Date getUpdatedAt() {
        return _updatedAt;
    }

    public String getOid() {
        return _oid;
    }

    public String getTableName() {
        return _tableName;
    }

    public Method getMethod() {
        return _method;
    }

    public String getUrl() {
        return _url;
    }

    /**
     * Used only by fromJson, to restore the persisted timestamp in place of the construction time.
     */
    private void setDate(final Date inDate) {
        _updatedAt = inDate;
    }

    /**
     * The timestamp takes part in equals, so once its formatted string changes, the item no longer
     * equals copies made earlier.
     */
    public void setUpdateDateToCurrentDate() {
        _updatedAt = new Date();
    }

    public SyncObject getItem() {
        // Table name maps to model class name, then to Java class name, then to a class; an
        // unknown table ends in a null class.
        final String modelClassName = EntityMetadata.modelClassNameForTableName(getTableName());
        final String objectClassName = JSONStringUtility.stringToClassName(modelClassName);
        final Class<? extends SyncObject> classObj = ClassUtility.classWithRelativeString(objectClassName);

        if (classObj == null) {
            CCLogger.error(QueuedShareItem.class.getSimpleName(), "getItem", "Failed to get metadata for class, where the class name is " + objectClassName);
            return null;
        }

        return SyncObject.findFirstByOid(classObj, getOid());
    }


    public JSONObject toJSON() {
        final JSONObject toReturn = new JSONObject();
        try {
            // A JSONException is logged and the partly filled object is still returned rather than
            // thrown.
            toReturn.put("table_name", _tableName);
            toReturn.put("oid", _oid);
            toReturn.put("url", _url);
            // Stored as the enum constant; fromJson reads its name back with Method.valueOf.
            toReturn.put("method", _method);
            toReturn.put("last_updated", DateUtility.formatDatetimeForRESTURL(_updatedAt));
        } catch (JSONException e) {
            CCLogger.error(TAG, "toJSON", String.format("Error parsing json. Error message = %s", e.getLocalizedMessage()), e);
        }
        return toReturn;
    }


    /**
     * Throws JSONException if any of the five keys is missing; an unrecognised method name makes
     * Method.valueOf throw IllegalArgumentException instead.
     */
    public static QueuedShareItem fromJson(final JSONObject in) throws JSONException {
        final String url = in.getString("url");
        final String oid = in.getString("oid");
        final String tableName = in.getString("table_name");
        final Date date = DateUtility.stringToDate(in.getString("last_updated"));
        final Method method = Method.valueOf(in.getString("method"));
        final QueuedShareItem out = new QueuedShareItem(method, url, oid, tableName);
        out.setDate(date);
        return out;
    }


    @Override
    public String toString()
    {
        return "[tableName=" + _tableName + " oid=" + _oid + " method=" + _method + " url=" + _url + "]";
    }


    @Override
    public boolean equals(Object o)
    {
        // Equality uses method, url, formatted date and oid but not the table name. Dates are
        // compared as formatted strings, so times that format identically count as equal.
        if (o instanceof QueuedShareItem) {
            final QueuedShareItem that = (QueuedShareItem) o;
            final String thatDateString = DateUtility.formatDatetimeForRESTURL(that.getUpdatedAt());
            final String thisDateString = DateUtility.formatDatetimeForRESTURL(this.getUpdatedAt());
            return (this.getMethod().equals(that.getMethod())
                    && this.getUrl().equals(that.getUrl())
                    && thisDateString.equals(thatDateString)
                    && this.getOid().equals(that.getOid()));
        }
        // Here o is never this object, so the identity check always gives false.
        return super.equals(o);
    }
}
