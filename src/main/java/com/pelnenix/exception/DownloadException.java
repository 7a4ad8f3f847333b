/*
 * Unchecked exception pairing a download failure's message with its cause.
 */
package com.pelnenix.exception;

public class DownloadException extends RuntimeException {
	public DownloadException(String detailMessage, Throwable throwable){
		super(detailMessage, throwable);
	}
}
