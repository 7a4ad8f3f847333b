/*
 * Unchecked exception whose message is the given object name.
 */
package com.pelnenix.exception;

public class JavascriptUndefinedException extends RuntimeException {
	
	public JavascriptUndefinedException(String objectName){
		super(objectName);
	}
}
