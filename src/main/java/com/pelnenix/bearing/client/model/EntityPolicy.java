/*
 * Wraps one row of the entity_policies table as a SyncObject, adding a policy_type string and a
 * parameters string that holds JSON. The type is classified by exact comparison against two fixed
 * type identifiers. The integer bounds are read out of the JSON on each call.
 * getNumOfScheduleItemsApplied counts matching schedule_items through the
 * entity_policy_memberships table, which EntityPolicyMembership models.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "entity_policies")
public class EntityPolicy extends SyncObject {
    /**
     * Sentinel returned by getMinimum and getMaximum when the bound cannot be read.
     */
    public static int NOT_APPLICABLE = -1;

    public EntityPolicy() {
    }

    public EntityPolicy(ContentValues contentValues) {
        initialize(contentValues);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("policy_type", String.class);
        toReturn.put("parameters", String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return this.propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return this.propertyNamesAndTypes().get(propertyName);
    }

    public String getPolicyType() {
        return this.getAsString("policy_type");
    }

    public void setPolicyType(String scheduleOid) {
        this.put("policy_type", scheduleOid);
    }

    public String getParameters() {
        return this.getAsString("parameters");
    }

    public void setParameters(String parameters) {
        this.put("parameters", parameters);
    }

    public boolean isRequiredSession() {
        return "https://platform.pelnenix.com/v1/policies/types/required_session/v1".equals(this.getPolicyType());
    }

    public boolean isAssociatedSession() {
        return "https://platform.pelnenix.com/v1/policies/types/associated_session/v1".equals(this.getPolicyType());
    }

    public int getMinimum(){
        return this.getParamAsInt("minimum");
    }

    public int getMaximum(){
       return this.getParamAsInt("maximum");
    }

    private int getParamAsInt(String key){
        int value = NOT_APPLICABLE;
        try {
            // Parameters are parsed anew on every call. A missing key or malformed JSON throws
            // JSONException and leaves value at -1; for example, parameters {"minimum": 2} give
            // getMinimum 2 and getMaximum -1.
            JSONObject policyParams = JSONObjectInstrumentation.init(this.getParameters());
            value = policyParams.getInt(key);
        } catch (JSONException e) {
            // missing or unparseable parameter: not applicable
        }

        return value;
    }

    public int getNumOfScheduleItemsApplied(){
        Cursor cursor = null;
        int total = 0;
        // Expands to a count of schedule_items whose entity_table_name is 'activities' and whose
        // entity_record_oid appears among the entity_oid values of memberships with
        // entity_policy_oid equal to this policy's oid and entity_type 'activities'. Only the oid
        // is bound as a parameter; the other names are fixed literals.
        String queryStatement = String.format("SELECT Count(*) FROM %s WHERE %s.%s = '%s' AND %s.%s IN " +
                "(SELECT %s.%s From %s " +
                "WHERE %s.%s = ? AND %s.%s = '%s')",
                "schedule_items", "schedule_items",
                "entity_table_name", "activities", "schedule_items",
                "entity_record_oid", "entity_policy_memberships",
                "entity_oid", "entity_policy_memberships",
                "entity_policy_memberships", "entity_policy_oid",
                "entity_policy_memberships", "entity_type", "activities");
        try {
            cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(queryStatement, new String[] {this.getOid()});
            // No result row leaves total at 0, and the finally block closes the cursor even if the
            // query or the read throws.
            if(cursor != null && cursor.moveToFirst()){
                total = cursor.getInt(0);
            }
        }finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return total;
    }

}
