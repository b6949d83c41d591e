/*
 * getIntentFilter and onReceive share the eight action strings below. A registration made with
 * that filter hears exactly these actions, and each one maps to a single listener method. The
 * worker in this document sends two of them, the room-creation error and the call end, and puts an
 * extra on each that is read here by the same key. Any other action falls through the switch and
 * is ignored. The receiver keeps no state but its listener.
 */
package galbeza.framework.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import galbeza.framework.twillio.OnNotificationListener;
import galbeza.framework.twillio.VideoRoomData;

/**
 * Turns the broadcasts of the service, the worker and the host app into the listener's calls.
 */
public class NotificationReceiver extends BroadcastReceiver {
    /**
     * Senders and this receiver must use the same text. If an action string differs by one
     * character, that broadcast never reaches onReceive.
     */
    public static final String ACTION_VIDEO_TRACK_SUBSCRIBED = "com.syntagi.ACTION_VIDEO_TRACK_SUBSCRIBED";
    public static final String ACTION_VIDEO_TRACK_UN_SUBSCRIBED = "com.syntagi.ACTION_VIDEO_TRACK_UN_SUBSCRIBED";
    public static final String ACTION_VIDEO_CALL_CONNECT = "com.syntagi.ACTION_VIDEO_CALL_CONNECT";
    public static final String ACTION_VIDEO_CALL_DISCONNECT = "com.syntagi.ACTION_VIDEO_CALL_DISCONNECT";
    public static final String ACTION_ON_PARTICIPANT_DISCONNECTED = "com.syntagi.ACTION_ON_PARTICIPANT_DISCONNECTED";
    public static final String ACTION_CREATE_VIDEO_ROOM_ERROR = "com.syntagi.ACTION_CREATE_VIDEO_ROOM_ERROR";
    public static final String ACTION_CALL_END = "com.syntagi.ACTION_CALL_END";
    public static final String ACTION_VIDEO_CALL_BUSY = "com.syntagi.ACTION_VIDEO_CALL_BUSY";
    /**
     * These are the extra keys onReceive reads. TwillioWorker writes them with these same
     * constants.
     */
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_VIDEO_ROOM_DATA = "VIDEO_ROOM_DATA";

    private final OnNotificationListener listener;

    public NotificationReceiver(OnNotificationListener listener) {
        this.listener = listener;
    }

    /**
     * Builds a new filter on each call. Keep it in step with the switch in onReceive: an action
     * added only here is delivered and then dropped, and one added only to the switch is never
     * delivered.
     */
    public IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_VIDEO_TRACK_SUBSCRIBED);
        intentFilter.addAction(ACTION_VIDEO_TRACK_UN_SUBSCRIBED);
        intentFilter.addAction(ACTION_VIDEO_CALL_CONNECT);
        intentFilter.addAction(ACTION_VIDEO_CALL_DISCONNECT);
        intentFilter.addAction(ACTION_ON_PARTICIPANT_DISCONNECTED);
        intentFilter.addAction(ACTION_CREATE_VIDEO_ROOM_ERROR);
        intentFilter.addAction(ACTION_CALL_END);
        intentFilter.addAction(ACTION_VIDEO_CALL_BUSY);
        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // An intent without an action matches no case. Returning here also keeps the switch on a
        // String from throwing on null.
        if (action == null) {
            return;
        }
        switch (action) {
            case ACTION_VIDEO_TRACK_SUBSCRIBED:
                listener.onVideoTrackSubscribed();
                break;
            case ACTION_VIDEO_TRACK_UN_SUBSCRIBED:
                listener.onVideoTrackUnSubscribed();
                break;
            case ACTION_VIDEO_CALL_CONNECT:
                listener.onVideoCallConnect();
                break;
            case ACTION_VIDEO_CALL_DISCONNECT:
                listener.onVideoCallDisconnect();
                break;
            case ACTION_ON_PARTICIPANT_DISCONNECTED:
                listener.onParticipantDisconnect();
                break;
            case ACTION_CREATE_VIDEO_ROOM_ERROR:
                // The message can be null, because the worker passes the exception's message as it
                // is.
                listener.createVideoRoomError(intent.getStringExtra(EXTRA_MESSAGE));
                break;
            case ACTION_CALL_END:
                // The extra is the VideoRoomData the worker parsed from the posted JSON. If the
                // extra is absent, getSerializableExtra returns null and the listener receives
                // that null.
                listener.onCallEndClicked((VideoRoomData) intent.getSerializableExtra(EXTRA_VIDEO_ROOM_DATA));
                break;
            case ACTION_VIDEO_CALL_BUSY:
                listener.onVideoCallBusy();
                break;
        }
    }
}
