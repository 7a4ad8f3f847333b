// Stand-in for the polling SDK: a response could not be written to local storage.
package com.zenlavo.pollingsdk.exception;

public class FailedToSave extends Exception {

    public FailedToSave(String message) {
        super(message);
    }
}
