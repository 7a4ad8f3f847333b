/*
 * Represents one row of entity_policy_memberships, linking an entity policy oid to an entity given
 * by its type and oid; values are kept under those column names through SyncObject's put and
 * getAsString. EntityPolicy.getNumOfScheduleItemsApplied reads these rows, matching
 * entity_policy_oid and the entity_type 'activities'.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

@DatabaseTable(tableName = "entity_policy_memberships")
public class EntityPolicyMembership extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        // Appended after the inherited columns, in this order, since the LinkedHashMap keeps
        // insertion order.
        toReturn.put("entity_policy_oid", String.class);
        toReturn.put("entity_type", String.class);
        toReturn.put("entity_oid", String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return this.propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        // Rebuilds the whole column map on each call and returns null for an unknown name.
        return this.propertyNamesAndTypes().get(propertyName);
    }

    public String getEntityPolicyOid() {
        return this.getAsString("entity_policy_oid");
    }

    public void setEntityPolicyOid(String entityPolicyOid) {
        this.put("entity_policy_oid", entityPolicyOid);
    }


    /**
     * The dynamic dispatch entity table name
     */
    public String getEntityType() {
        return this.getAsString("entity_type");
    }

    public void setEntityType(String entityType) {
        this.put("entity_type", entityType);
    }

    /**
     * The dynamic dispatch entity
     */
    public String getEntityOid() {
        return this.getAsString("entity_oid");
    }

    public void setEntityOid(String entityOid) {
        this.put("entity_oid", entityOid);
    }

}
