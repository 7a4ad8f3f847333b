/*
 * Bound Android service that relays download requests and results between clients and
 * EventDownloadManager through Messengers. Incoming messages are handled on a dedicated
 * HandlerThread. Codes 1 and 2 register or unregister a client's replyTo messenger, 3 and 4 start
 * work, and 5 to 7 pause or cancel. The service listens to the manager and posts each report to
 * responseMessenger. That handler shares the same looper and forwards the report to every
 * registered client.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;

public class EventDownloadService extends Service implements EventDownloadCallback{

    private static final String TAG = EventDownloadService.class.getSimpleName();
    /**
     * Shared by both handlers, so client list changes and sends to clients all run on this one
     * thread.
     */
    Looper serviceLooper;
    /**
     * Touched only by handlers on serviceLooper, which is why it is not locked.
     */
    ArrayList<Messenger> clients = new ArrayList<>();
    Messenger serviceMessenger = null;
    Messenger responseMessenger = null;

    @Override
    public void onCreate() {
        super.onCreate();

        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        serviceLooper = thread.getLooper();
        serviceMessenger = new Messenger(new ServiceHandler(serviceLooper));
        responseMessenger = new Messenger(new ResponseHandler(serviceLooper));
        // Paired with removeCallback in onDestroy, so the manager does not keep reporting to a
        // destroyed service.
        EventDownloadManager.getInstance().addCallback(this);
    }

    @Override
    public void onDestroy() {
        // Quitting the looper stops both handlers, so later reports are no longer forwarded to
        // clients.
        serviceLooper.quit();
        EventDownloadManager.getInstance().removeCallback(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return serviceMessenger.getBinder();
    }

    @Override
    public void onDownloadProgressUpdate(int taskType, int status, String eventOid) {
        // Reports arrive on task threads; sending through responseMessenger moves delivery onto
        // the service thread. The outer message's what is the task type, and its obj is an
        // EventDownloadResponse wrapping a Message whose what is the status.
        if (responseMessenger != null) {
            EventDownloadResponse.Builder builder = new EventDownloadResponse.Builder();
            builder.eventOid(eventOid).message(Message.obtain(null, status));
            try {
                responseMessenger.send(Message.obtain(null, taskType, builder.build()));
            } catch (RemoteException e) {
                // do nothing
            }
        }
    }

    @Override
    public void onDownloadCompleted(int taskType, int status, String eventOid, ArrayList<String> tableChanged, boolean isUserInitiated) {
        if (responseMessenger != null) {
            try {
                EventDownloadResponse.Builder builder = new EventDownloadResponse.Builder();
                // For completion, the inner message also carries the changed-table list as its
                // obj.
                builder.eventOid(eventOid).isUserInitiated(isUserInitiated).message(Message.obtain(null, status, tableChanged));
                responseMessenger.send(Message.obtain(null, taskType, builder.build()));
            } catch (RemoteException e) {

            }
        }
    }

    @Override
    public void onDownloadFailed(int taskType, int status, String eventOid, Exception exception, boolean isUserInitiated) {
        if (responseMessenger != null) {
            try {
                EventDownloadResponse.Builder builder = new EventDownloadResponse.Builder();
                builder.eventOid(eventOid).isUserInitiated(isUserInitiated).message(Message.obtain(null, status));
                responseMessenger.send(Message.obtain(null, taskType, builder.build()));
            } catch (RemoteException e) {

            }
        }
    }

    class ServiceHandler extends Handler{

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            // msg.what selects the command; obj holds an EventDownloadRequest for codes 3 and 4
            // and an event oid String for codes 5 and 7.
            switch (msg.what){
                case 1: // register client
                    clients.add(msg.replyTo);
                    break;
                case 2: // unregister client
                    clients.remove(msg.replyTo);
                    break;
                case 3: // prepare event
                case 4: // bigsync
                    // Both codes use the same entry point, which dispatches again on the request's
                    // own task type.
                    EventDownloadManager.getInstance().executeTask((EventDownloadRequest) msg.obj);
                    break;
                case 5: // pause download
                    EventDownloadManager.getInstance().pauseDownload((String)msg.obj);
                    break;
                case 6: // pause all downloads
                    EventDownloadManager.getInstance().pauseAllDownloads();
                    break;
                case 7: // cancel download
                    EventDownloadManager.getInstance().cancelDownload((String)msg.obj);
                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    }
    class ResponseHandler extends Handler{

        public ResponseHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            for (int i=clients.size()-1; i>=0; i--) {
                try {
                    // A fresh Message with the same what and obj is obtained for each client, so
                    // all clients share the one response object.
                    clients.get(i).send(Message.obtain(null, msg.what, msg.obj));
                } catch (RemoteException e) {
                    // The client is dead.  Remove it from the list;
                    // we are going through the list from back to front
                    // so this is safe to do inside the loop.
                    clients.remove(i);
                }
            }
        }
    }
}
