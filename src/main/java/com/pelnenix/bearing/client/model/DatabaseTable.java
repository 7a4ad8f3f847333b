/*
 * A runtime annotation that gives the table name of a model class. @Inherited lets a subclass of
 * an annotated class report the same name.
 */
package com.pelnenix.bearing.client.model;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the database table (or view) that a model class is stored in.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DatabaseTable {

    /**
     * The table or view name that the annotated class is read from and saved to.
     */
    String tableName();
}
