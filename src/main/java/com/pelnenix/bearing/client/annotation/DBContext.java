/*
 * Runtime-retained class annotation with one required value; code that reads it gets APP or EVENT
 * and picks the matching kind of database.
 */
package com.pelnenix.bearing.client.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the database a model class is stored in. It is read at runtime from the class, so a
 * model annotated with {@code @DBContext(DBContextType.APP)} lives in the app database and one
 * annotated with {@code EVENT} in the database of the active event.
 *
 * Not to be confused with {@link com.pelnenix.bearing.client.util.db.DBContext}, which is an
 * object naming one particular database (the app database, or the database of one event oid).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DBContext {

    /**
     * No default, so every annotated model must name its database.
     */
    DBContextType value();

    /**
     * The two kinds of database: the single app-level database and the per-event databases.
     */
    enum DBContextType {
        APP,
        EVENT
    }
}
