// Stand-in for the polling SDK: thrown by PollingSDK.launch before PollingSDK.start.
package com.zenlavo.pollingsdk;

public class NotInitializedException extends Exception {

    public NotInitializedException(String message) {
        super(message);
    }
}
