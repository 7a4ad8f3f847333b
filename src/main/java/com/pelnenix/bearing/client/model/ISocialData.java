/*
 * The Twitter, Facebook and LinkedIn links of a record, and the table and oid they belong to.
 */
package com.pelnenix.bearing.client.model;

/**
 * Social network links of a record, with the table and oid the links belong to.
 */
public interface ISocialData {

    String getTwitterUrl();

    String getFacebookUrl();

    String getLinkedinUrl();

    String getSocialDataEntityTableName();

    String getSocialDataEntityOid();
}
