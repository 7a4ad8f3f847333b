package com.pelnenix.net;

/**
 * Told of the progress of a long-running job, such as a file download, an unzip or a database
 * migration. The object doing the work calls these on its own thread.
 */
public interface ILongRunningProcessDelegate {

    /**
     * @param percentComplete 0 to 100
     */
    void processDidUpdateToPercentComplete(int percentComplete);

    /**
     * @param errorMessage what went wrong, in words
     * @param exception    the cause, or null
     */
    void processDidError(String errorMessage, Exception exception);

    /**
     * @param runningObject the object that did the work (a downloader, a file manager...)
     */
    void processDidComplete(Object runningObject);
}
