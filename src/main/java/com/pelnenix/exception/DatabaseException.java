/*
 * Unchecked exception for database failures, with a public dbAssert flag that stays false until
 * set.
 */
package com.pelnenix.exception;

public class DatabaseException extends RuntimeException {
    public boolean dbAssert;

	public boolean isDbAssert() {
		return dbAssert;
	}

	public void setDbAssert(boolean dbAssert) {
		this.dbAssert = dbAssert;
	}

	public DatabaseException(String detailMessage) {
		super(detailMessage);
	}
	public DatabaseException(String detailMessage, Throwable throwable){
		super(detailMessage, throwable);
	}
}
