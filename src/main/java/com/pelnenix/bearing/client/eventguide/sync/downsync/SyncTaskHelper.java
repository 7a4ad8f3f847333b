/*
 * Reports sync task outcomes back to a caller through an Android Messenger. A done message carries
 * the task's simple class name and a result code. A big-sync message carries a download URL and a
 * basis time in its data Bundle. Both methods skip sending when no Messenger is given, and they
 * log a RemoteException instead of rethrowing it.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.pelnenix.util.CCLogger;

public class SyncTaskHelper {
    private static final String TAG = SyncTaskHelper.class.getSimpleName();

    public static void sendDoneMessage(ISyncTask task, Messenger replyTo) {
        // Callers that don't pass a result code get 0.
        sendDoneMessage(task, replyTo, 0);
    }

    public static void sendDoneMessage(ISyncTask task, Messenger replyTo, int resultCode) {
        if(replyTo != null) {
            Message msg = Message.obtain();
            msg.what = 0;
            msg.obj = task.getClass().getSimpleName();
            msg.arg1 = resultCode;

            try {
                replyTo.send(msg);
            } catch (RemoteException e) {
                CCLogger.error(TAG, "sendDoneMessage: ", "got remote exception sending message for task " + task);
            }
        }
    }

    public static void sendBigSyncMessage(String url, DatabaseSync task, Messenger replyTo)
    {
        if (replyTo != null)
        {
            Message msg = Message.obtain();
            // what is 1 here and 0 for done messages, so a receiver can tell the two kinds apart.
            // The Bundle stores the basis date as epoch milliseconds.
            msg.what = 1;
            msg.obj = task.getClass().getSimpleName();

            Bundle bundle = msg.getData();
            bundle.putString("big_sync_url", url);
            bundle.putLong("lastDownSyncUTC", task.getCurrentDownSyncBasisDate().getTime());

            try
            {
                replyTo.send(msg);
            }
            catch (RemoteException e)
            {
                CCLogger.error(TAG, "sendDoneMessage: ", "got remote exception sending message for big sync task");
            }
        }
    }
}
