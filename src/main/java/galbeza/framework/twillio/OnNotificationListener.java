package galbeza.framework.twillio;

import com.syntagitwillio.models.NotificationType;

/**
 * What the call screen hears of the service, the worker and the host app, through
 * {@link galbeza.framework.receivers.NotificationReceiver}.
 */
public interface OnNotificationListener {
    void onGetPushNotification(NotificationType notificationType, String message);

    void onVideoCallConnect();

    void onVideoCallBusy();

    void onVideoCallDisconnect();

    void onVideoTrackSubscribed();

    void onVideoTrackUnSubscribed();

    void onParticipantConnect();

    void onParticipantDisconnect();

    void createVideoRoomError(String error);

    void onCallEndClicked(VideoRoomData videoRoomData);
}
