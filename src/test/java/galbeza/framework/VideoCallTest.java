/*
 * Robolectric tests that drive the video-call module, the TwillioService foreground service and
 * the VideoCallActivity screen, through the same entry points a host app uses: starting the
 * service with an action and room data, opening the screen, tapping notification actions and
 * sending broadcasts. setUp gives each test a new Host, which supplies the app, a local server
 * that records room connects, call ends and log uploads, remote parties that join rooms, and a
 * clock the tests advance with elapse. The helpers dial, ring and answered wrap those entry
 * points. Assertions read the call's state through the service's companion, the posted
 * notifications and the screen's views. Tests above the marker comment cover user-facing jobs, and
 * those below it cover edge rules.
 */
package galbeza.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.syntagitwillio.models.CameraCapturerCompat;
import com.syntagitwillio.models.NotificationType;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import galbeza.framework.receivers.NotificationReceiver;
import galbeza.framework.twillio.TwillioService;
import galbeza.framework.twillio.VideoCallActivity;
import galbeza.framework.twillio.VideoRoomData;
import galbeza.framework.utility.Preferences;

/** The module's jobs, each run from the host app's calls, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {
    /**
     * The Kotlin companion of TwillioService. Assertions read the current call's tracks,
     * connection flag, room data and audio manager through it rather than through a service
     * instance.
     */
    static final TwillioService.Companion SERVICE = TwillioService.Companion;
    Host host;

    @Before
    public void setUp() throws Exception {
        // A new Host for each test. Tests index callEnds.get(0) and uploadedLogs.get(0), so they
        // rely on this Host's server records starting empty.
        host = new Host();
    }

    @After
    public void tearDown() {
        // Stops the host's local server after every test. Two tests also stop it partway through
        // so that the module sees an unreachable server.
        host.server.stop();
    }

    /**
     * Builds room data for appointment id with room "room-<id>" and a token for identity
     * "patient-<id>" in that room. The caller name is "Rao", and makeCall is true for an outgoing
     * call. For example, room("6", false) makes the doctor in endButtonLeavesTheRoom see "left:
     * patient-6" leave.
     */
    VideoRoomData room(String id, boolean makeCall) {
        return Host.roomData(id, "room-" + id, host.server.accessToken("patient-" + id, "room-" + id), "Rao", makeCall);
    }

    /**
     * An outgoing call as a host app places it: the service is started with ACTION_START_CALL
     * first, then the screen is opened, then pending work is settled before any assertion.
     */
    void dial(VideoRoomData data) {
        TwillioService.startService(host.app, TwillioService.ACTION_START_CALL, data, true);
        VideoCallActivity.startActivity(host.app);
        host.settle();
    }

    /**
     * An incoming call starts only the service, not the screen. The screen is opened later by the
     * test, by the Answer action or by the full-screen intent. ring passes false where dial passes
     * true as the last argument.
     */
    void ring(VideoRoomData data) {
        TwillioService.startService(host.app, TwillioService.ACTION_RECEIVE_CALL_NOTIFICATION, data, false);
        host.settle();
    }

    /** An incoming call from the doctor already in the room, answered on the screen. */
    Host.Party answered(String id) {
        // The doctor joins before the ring, so the remote track exists as soon as the answer
        // button connects. The returned party lets tests disconnect it or read its events.
        Host.Party doctor = host.new Party().join("doctor-" + id, "room-" + id);
        ring(room(id, false));
        VideoCallActivity.startActivity(host.app);
        host.settle();
        click(R.id.receive_call_fab);
        return doctor;
    }

    /**
     * host.screen holds the controller of the open screen and is null once the screen has closed.
     * screen() therefore works only while a call screen is up.
     */
    VideoCallActivity screen() {
        return host.screen.get();
    }

    <T extends View> T view(int id) {
        // The generic return type lets callers assign the result to VideoView or TextView without
        // a cast.
        return screen().findViewById(id);
    }

    /**
     * Settles after the click so that the work the click starts has run before the caller asserts.
     */
    void click(int id) {
        view(id).performClick();
        host.settle();
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * The notification's content text, which the tests compare with status strings such as
     * "Dialing..." and "On going Call".
     */
    static String text(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void outgoingCallDialsThenShowsTheOtherPartyWithAChronometer() {
        // Before anyone else joins, dialing already shows the dialing and calling texts and has
        // reported room-1 as connected to the server.
        dial(room("1", true));
        assertEquals("Dialing...", text(host.foregroundNotification()));
        assertEquals("Calling...", text(R.id.tv_status));
        assertEquals(List.of("room-1"), host.server.connectedRooms);
        host.new Party().join("doctor-1", "room-1");
        // Three seconds let the screen's chronometer move off "00:00", and the notification
        // switches to a chronometer.
        host.elapse(3);
        Notification onGoing = host.foregroundNotification();
        assertEquals("On going Call", text(onGoing));
        assertTrue(onGoing.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertTrue(SERVICE.getRemoteVideoTrack().getSinks().contains(view(R.id.primary_video_view)));
        assertTrue(SERVICE.getLocalVideoTrack().getSinks().contains(view(R.id.thumbnail_video_view)));
        assertNotEquals("a running chronometer", "00:00", text(R.id.chronometer));
        // Thirty more seconds pass the 30 s unanswered-call timeout seen in
        // unansweredOutgoingCallEndsAtTheCallTimeout, yet the answered call stays connected.
        host.elapse(30);
        assertTrue("an answered call outlives the call timeout", SERVICE.getConnected());
    }

    @Test
    public void incomingCallRingsNotifiesAndUploadsTheLog() {
        ring(room("2", false));
        assertTrue(shadowOf(host.app.getSystemService(Vibrator.class)).isVibrating());
        Notification ringing = host.foregroundNotification();
        assertEquals("Incoming video call", text(ringing));
        // The actions' order, Decline at index 0 and Answer at index 1, is what the other tests
        // rely on when they tap actions[0] and actions[1].
        assertEquals("Decline", ringing.actions[0].title);
        assertEquals("Answer", ringing.actions[1].title);
        assertEquals(VideoCallActivity.class.getName(),
                shadowOf(ringing.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        // The appointment id "2" passed to room becomes the stored referenceId, and the first log
        // upload, sent on ringing, carries it.
        assertEquals("2", Preferences.getData("referenceId"));
        assertEquals("2", host.server.uploadedLogs.get(0).get("referenceId"));
    }

    @Test
    public void answerFromTheNotificationShowsTheCallersVideo() throws Exception {
        host.new Party().join("doctor-3", "room-3");
        ring(room("3", false));
        // The Answer action alone connects the call and stops the vibration. view() works
        // afterwards, so tapping the action also opened the screen.
        host.tap(host.foregroundNotification().actions[1].actionIntent);
        assertTrue(SERVICE.getConnected());
        assertFalse(shadowOf(host.app.getSystemService(Vibrator.class)).isVibrating());
        assertTrue(SERVICE.getRemoteVideoTrack().getSinks().contains(view(R.id.primary_video_view)));
    }

    @Test
    public void answerButtonConnectsAndHidesItself() {
        answered("4");
        assertTrue(SERVICE.getConnected());
        assertEquals(View.GONE, view(R.id.receive_call_fab).getVisibility());
        assertTrue(SERVICE.getRemoteVideoTrack().getSinks().contains(view(R.id.primary_video_view)));
    }

    @Test
    public void declineFromTheNotificationEndsTheCallAndClosesTheScreen() throws Exception {
        ring(room("5", false));
        // The full-screen intent opens the screen first so that a local video track exists to
        // capture. Decline is then tapped and the test checks that this track is disabled.
        host.tap(host.foregroundNotification().fullScreenIntent);
        LocalVideoTrack local = SERVICE.getLocalVideoTrack();
        host.tap(host.foregroundNotification().actions[0].actionIntent);
        assertNull(host.screen);
        assertNull(host.service);
        assertFalse(local.isEnabled());
        // A declined incoming call still reports its end to the server with the room id.
        assertEquals("room-5", host.server.callEnds.get(0).get("roomId"));
    }

    @Test
    public void endButtonLeavesTheRoom() {
        Host.Party doctor = answered("6");
        click(R.id.decline_call_fab);
        assertTrue(doctor.events.contains("left: patient-6"));
        assertNull(host.screen);
        assertNull(host.service);
        assertEquals("Rao", host.server.callEnds.get(0).get("userName"));
    }

    @Test
    public void callEndedByPushShowsTheMissedCall() {
        ring(room("7", false));
        // An end push while the call is still ringing stops the service and posts the missed-call
        // notification, whose text is the caller name.
        TwillioService.startService(host.app, TwillioService.ACTION_CALL_END_PUSH_NOTIFICATION);
        host.settle();
        assertNull(host.service);
        assertEquals("Rao", text(host.notification(NotificationType.VIDEO_CALL_MISSED_CALL.getCode())));
    }

    @Test
    public void unansweredIncomingCallIsMissedAfterThirtySeconds() {
        ring(room("8", false));
        // At 28 s no missed call is shown yet. Two more seconds reach the 30 s limit.
        host.elapse(28);
        assertNull(host.notification(NotificationType.VIDEO_CALL_MISSED_CALL.getCode()));
        host.elapse(2);
        Notification missed = host.notification(NotificationType.VIDEO_CALL_MISSED_CALL.getCode());
        assertEquals(NotificationType.VIDEO_CALL_MISSED_CALL.title, missed.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the missed-call notification opens the host app through this action, not the
        // call screen.
        assertEquals("galbeza.host.SPLASH", shadowOf(missed.contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void unansweredOutgoingCallEndsAtTheCallTimeout() {
        dial(room("9", true));
        // Being connected to the room is not being answered: at 28 s the dialing call is still
        // connected, and at 30 s the service and screen are closed.
        host.elapse(28);
        assertTrue(SERVICE.getConnected());
        host.elapse(2);
        assertNull(host.service);
        assertNull(host.screen);
    }

    @Test
    public void callBackCancelsTheMissedCallAndCallsInANewRoom() {
        ring(room("10", false));
        TwillioService.startService(host.app, TwillioService.ACTION_CALL_END_PUSH_NOTIFICATION);
        host.settle();
        // The call-back intent carries makeCall false, yet it places an outgoing call.
        Intent callBack = new Intent(host.app, VideoCallActivity.class).setAction(TwillioService.ACTION_START_CALL_BACK)
                .putExtra(TwillioService.NOTIFICATION_ID, 1).putExtra("VIDEO_ROOM_DATA", room("10", false))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        host.app.startActivity(callBack);
        host.settle();
        assertNull(host.notification(NotificationType.VIDEO_CALL_MISSED_CALL.getCode()));
        // The call back gets a new room from the server instead of reusing room-10. connectedRooms
        // holding only that room shows that the earlier ringing call never reported room-10 as
        // connected.
        String roomId = host.server.roomsByAppointment.get("10");
        assertEquals(List.of(roomId), host.server.connectedRooms);
        assertEquals("Dialing...", text(host.foregroundNotification()));
        assertEquals("Calling...", text(R.id.tv_status));
    }

    @Test
    public void callWithoutRoomGetsOneFromTheServer() {
        // Room id and token are both null, so the module asks the server to create a room for
        // appointment "11" and keeps the returned room id in its room data.
        dial(Host.roomData("11", null, null, "Rao", true));
        String roomId = host.server.roomsByAppointment.get("11");
        assertEquals(roomId, SERVICE.getVideoRoomData().roomId);
        assertEquals(List.of(roomId), host.server.connectedRooms);
        host.new Party().join("doctor-11", roomId);
        assertTrue(SERVICE.getRemoteVideoTrack().getSinks().contains(view(R.id.primary_video_view)));
    }

    @Test
    public void inCallControls() {
        answered("12");
        click(R.id.local_video_action_fab);
        assertFalse(SERVICE.getLocalVideoTrack().isEnabled());
        // With the camera off, the switch-camera button is hidden. It must be visible again before
        // the later switch click.
        assertEquals(View.GONE, view(R.id.switch_camera_action_fab).getVisibility());
        click(R.id.local_video_action_fab);
        assertTrue(SERVICE.getLocalVideoTrack().isEnabled());
        click(R.id.mute_action_fab);
        assertFalse(SERVICE.getLocalAudioTrack().isEnabled());
        VideoView thumbnail = view(R.id.thumbnail_video_view);
        // The front camera's preview is mirrored, and switching to the back camera turns the
        // mirroring off.
        assertTrue(thumbnail.getMirror());
        click(R.id.switch_camera_action_fab);
        assertEquals(CameraCapturerCompat.Source.BACK_CAMERA, SERVICE.getCameraCapturer().getCameraSource());
        assertFalse(thumbnail.getMirror());
        AudioManager audio = SERVICE.getAudioManager();
        boolean speaker = audio.isSpeakerphoneOn();
        click(R.id.speaker_action_fab);
        // The speaker button toggles from whatever state the answered call started in, so the test
        // compares with the value read before the click.
        assertEquals(!speaker, audio.isSpeakerphoneOn());
        click(R.id.bluetooth_action_fab);
        assertTrue(audio.isBluetoothScoOn());
        click(R.id.iv_home);
        assertTrue(screen().isInPictureInPictureMode());
    }

    @Test
    public void audioFollowsHeadsetsPluggedAndConnected() {
        answered("13");
        AudioManager audio = SERVICE.getAudioManager();
        // A wired headset plugged in (state 1) routes audio off the speaker, and unplugging it
        // (state 0) turns the speaker back on.
        host.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        host.settle();
        assertFalse(audio.isSpeakerphoneOn());
        host.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        host.settle();
        assertTrue(audio.isSpeakerphoneOn());
        // Robolectric must report the headset profile as connected for the connection broadcast to
        // route audio to Bluetooth SCO and show the Bluetooth button.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED));
        host.settle();
        assertTrue(audio.isBluetoothScoOn());
        assertEquals(View.VISIBLE, view(R.id.bluetooth_action_fab).getVisibility());
        host.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        host.settle();
        assertTrue("a wired plug leaves Bluetooth audio alone", audio.isBluetoothScoOn());
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED));
        host.settle();
        // When the Bluetooth headset disconnects, audio falls back to the speaker, not the
        // earpiece.
        assertFalse(audio.isBluetoothScoOn());
        assertTrue(audio.isSpeakerphoneOn());
    }

    @Test
    public void pictureInPictureMinimisesAndRestoresTheViews() {
        answered("14");
        // Back during a call enters picture-in-picture rather than leaving, and the service
        // records the mode.
        screen().onBackPressed();
        assertTrue(screen().isInPictureInPictureMode());
        assertTrue(SERVICE.isPIPMode());
        // The test calls the mode-change callback itself, in both directions, to check that the
        // bottom buttons hide and come back.
        screen().onPictureInPictureModeChanged(true, new Configuration());
        assertEquals(View.GONE, view(R.id.lay_bottom_buttons).getVisibility());
        screen().onPictureInPictureModeChanged(false, new Configuration());
        assertEquals(View.VISIBLE, view(R.id.lay_bottom_buttons).getVisibility());
        host.screen.pause().stop().destroy();
        host.screen = null;
        // After the screen is destroyed, an intent with the PIP_MODE extra reopens the screen
        // directly in picture-in-picture.
        host.app.startActivity(new Intent(host.app, VideoCallActivity.class).putExtra("PIP_MODE", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle();
        assertTrue(screen().isInPictureInPictureMode());
    }

    @Test
    public void permissionsAreRequestedThenDeniedOrGranted() {
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        shadowOf(host.app).denyPermissions(permissions);
        ring(room("15", false));
        VideoCallActivity.startActivity(host.app);
        host.settle();
        // Both camera and microphone are requested together.
        assertEquals(List.of(permissions), List.of(shadowOf(screen()).getLastRequestedPermission().requestedPermissions));
        // Request code 1 is the code the screen's result handler accepts. One denied permission is
        // enough to show the toast and create no local video track.
        screen().onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(host.app.getString(R.string.permissions_needed), ShadowToast.getTextOfLatestToast());
        assertNull(SERVICE.getLocalVideoTrack());
        shadowOf(host.app).grantPermissions(permissions);
        // Once every result is granted, the local video and audio tracks are created.
        screen().onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertNotNull(SERVICE.getLocalVideoTrack());
        assertNotNull(SERVICE.getLocalAudioTrack());
    }

    @Test
    public void otherPartyLeavingMovesLocalVideoBackAndClosesTheScreen() {
        Host.Party doctor = answered("16");
        VideoView primary = view(R.id.primary_video_view);
        LocalVideoTrack local = SERVICE.getLocalVideoTrack();
        doctor.room.disconnect();
        boolean localInPrimary = false;
        // The main looper is run one task at a time because the local track sits in the primary
        // view only briefly before the screen closes. A check made after settle would miss it.
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            localInPrimary |= local.getSinks().contains(primary);
        }
        assertTrue(localInPrimary);
        host.settle();
        assertNull(host.screen);
        assertNull(host.service);
    }

    @Test
    public void screenOffSilencesTheRinging() {
        ring(room("17", false));
        // Turning the screen off stops the vibration while the call is still ringing.
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.settle();
        assertFalse(shadowOf(host.app.getSystemService(Vibrator.class)).isVibrating());
    }

    @Test
    public void logIsUploadedWhenACallRingsAndWhenTheServiceEnds() {
        ring(room("18", false));
        assertEquals(1, host.server.uploadedLogs.size());
        // Ending the call uploads a second log. That log contains the service-stop trace and the
        // same referenceId as the log uploaded on ringing.
        TwillioService.startService(host.app, TwillioService.ACTION_CALL_END_CLICKED);
        host.settle();
        assertEquals(2, host.server.uploadedLogs.size());
        assertTrue(host.server.uploadedLogs.get(1).get("logs").toString().contains("stopTwillioService()"));
        assertEquals("18", host.server.uploadedLogs.get(1).get("referenceId"));
    }

    @Test
    public void screenForwardsCallIntentsToTheService() {
        // Call actions sent to the screen are passed on to the service: first a ring for room 19,
        // then a dial for room 20 that replaces it.
        host.app.startActivity(new Intent(host.app, VideoCallActivity.class)
                .setAction(TwillioService.ACTION_RECEIVE_CALL_NOTIFICATION).putExtra(TwillioService.NOTIFICATION_ID, 1)
                .putExtra("VIDEO_ROOM_DATA", room("19", false)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle();
        assertEquals("Incoming video call", text(host.foregroundNotification()));
        host.app.startActivity(new Intent(host.app, VideoCallActivity.class)
                .setAction(TwillioService.ACTION_START_CALL).putExtra(TwillioService.NOTIFICATION_ID, 1)
                .putExtra("VIDEO_ROOM_DATA", room("20", true)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle();
        assertEquals("Dialing...", text(host.foregroundNotification()));
        assertEquals("room-20", SERVICE.getVideoRoomData().roomId);
    }

    @Test
    public void failedConnectShowsTheErrorAndEndsTheCall() {
        // An empty token makes the connect fail. The failure message is shown as a toast, the
        // service and screen close, and the call end is still posted with the room id.
        dial(Host.roomData("21", "room-21", "", "Rao", true));
        assertEquals("Invalid Access Token", ShadowToast.getTextOfLatestToast());
        assertNull(host.service);
        assertNull(host.screen);
        assertEquals("room-21", host.server.callEnds.get(0).get("roomId"));
    }

    // The rules the jobs rest on.

    @Test
    public void roomIsCreatedForANullEmptyOrNullTextRoomId() {
        for (String roomId : new String[]{null, "", "null"}) {
            // The ids built are "22null", "22" and "22null". The first and third share a key, and
            // because the server keeps the latest room per appointment, the third pass reads its
            // own room.
            String appointmentId = "22" + roomId;
            dial(Host.roomData(appointmentId, roomId, null, "Rao", true));
            String created = host.server.roomsByAppointment.get(appointmentId);
            assertEquals(created, SERVICE.getVideoRoomData().roomId);
            assertTrue(host.server.connectedRooms.contains(created));
            // Each pass ends its call before the next one dials.
            click(R.id.decline_call_fab);
        }
    }

    @Test
    public void roomCreationFailureShowsOnTheStatusLine() {
        // An empty appointment id makes the server refuse the request, and the server's refusal
        // text appears on the status line.
        dial(Host.roomData("", null, null, "Rao", true));
        assertEquals("appointmentId is required", text(R.id.tv_status));
        click(R.id.decline_call_fab);
        host.server.stop();
        dial(Host.roomData("23", null, null, "Lee", true));
        // With the server stopped, the status line shows the connection error instead.
        assertTrue(text(R.id.tv_status), text(R.id.tv_status).contains("Connection refused"));
    }

    @Test
    public void recordingBotIsIgnored() {
        dial(room("24", true));
        // A participant named "recording-bot" is not treated as the other party: no remote track
        // is taken, and the call stays on "Dialing...".
        host.new Party().join("recording-bot", "room-24");
        assertNull(SERVICE.getRemoteVideoTrack());
        assertEquals("Dialing...", text(host.foregroundNotification()));
        host.new Party().join("doctor-24", "room-24");
        assertTrue(SERVICE.getRemoteVideoTrack().getSinks().contains(view(R.id.primary_video_view)));
    }

    @Test
    public void callerNameTakesASalutationForRoleOne() {
        // Each case is role, salutation and shown name. Role 1 with no salutation gets "Dr.", role
        // 1 keeps a given salutation, and role 2 ignores it.
        String[][] cases = {{"1", null, "Dr. Rao"}, {"1", "Prof.", "Prof. Rao"}, {"2", "Prof.", "Rao"}};
        for (String[] c : cases) {
            VideoRoomData data = room("25", false);
            data.userRole = Integer.valueOf(c[0]);
            data.salutation = c[1];
            ring(data);
            VideoCallActivity.startActivity(host.app);
            host.settle();
            assertEquals(c[2], text(R.id.tv_user_name));
            click(R.id.decline_call_fab);
        }
    }

    @Test
    public void callIntentWithoutRoomDataStartsNothing() {
        // The intent has no VIDEO_ROOM_DATA extra, so no service is started.
        host.app.startActivity(new Intent(host.app, VideoCallActivity.class)
                .setAction(TwillioService.ACTION_RECEIVE_CALL_NOTIFICATION).putExtra(TwillioService.NOTIFICATION_ID, 1)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle();
        assertNull(host.service);
    }

    @Test
    public void connectedCallIsNeitherRungOverNorMissed() {
        answered("26");
        // A second ring during a connected call leaves the ongoing notification in place.
        ring(room("27", false));
        assertEquals("On going Call", text(host.foregroundNotification()));
        TwillioService.startService(host.app, TwillioService.ACTION_CALL_END_PUSH_NOTIFICATION);
        host.settle();
        assertNull(host.notification(NotificationType.VIDEO_CALL_MISSED_CALL.getCode()));
        // Even a direct request to show a missed call posts nothing while a call is connected.
        TwillioService.Companion.showMissedCallNotification(null);
        assertNull(host.notification(NotificationType.VIDEO_CALL_MISSED_CALL.getCode()));
    }

    @Test
    public void endWithoutRoomClosesTheScreenEvenWithTheServerDown() {
        ring(room("28", false));
        VideoCallActivity.startActivity(host.app);
        host.settle();
        // The call has only rung and has not joined a room. Ending it with the server down must
        // still close the screen.
        host.server.stop();
        click(R.id.decline_call_fab);
        assertNull(host.screen);
    }

    @Test
    public void busyFromTheHostShowsOnTheStatusLine() {
        ring(room("29", false));
        VideoCallActivity.startActivity(host.app);
        host.settle();
        // The host app's busy broadcast is shown on the status line.
        host.app.sendBroadcast(new Intent(NotificationReceiver.ACTION_VIDEO_CALL_BUSY));
        host.settle();
        assertEquals("On another call", text(R.id.tv_status));
    }

    @Test
    public void endedCallGivesBackTheAudioModeStreamAndFocus() {
        answered("30");
        VideoCallActivity screen = screen();
        AudioManager audio = screen.getSystemService(AudioManager.class);
        // An answered call puts audio in communication mode. Ending it restores normal mode, moves
        // the volume keys off the music stream and abandons the same focus request it made.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        click(R.id.decline_call_fab);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertNotEquals("volume keys leave the music stream", AudioManager.STREAM_MUSIC, screen.getVolumeControlStream());
        assertSame(shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest,
                shadowOf(audio).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void endedCallsTimeoutSparesTheNextCall() {
        dial(room("31", true));
        // The first call ends as soon as the doctor leaves, which is at the start of its 30 s
        // timeout.
        host.new Party().join("doctor-31", "room-31").leave();
        assertNull(host.service);
        host.elapse(10);
        dial(room("32", true));
        // This makes 30 s since the first dial but only 20 s since the second. The second call
        // must survive, so the first call's timeout must not end it.
        host.elapse(20);
        assertTrue("the first call's timeout has passed", SERVICE.getConnected());
        assertEquals("Calling...", text(R.id.tv_status));
    }

    @Test
    public void callWithoutAFrontCameraGoesOnWithAudioOnly() {
        // With this camera id removed, the call goes on audio-only: it still connects, shows the
        // remote video and runs the chronometer.
        shadowOf(host.app.getSystemService(CameraManager.class)).removeCamera("1");
        dial(room("33", true));
        assertNull(SERVICE.getLocalVideoTrack());
        assertEquals(List.of("room-33"), host.server.connectedRooms);
        host.new Party().join("doctor-33", "room-33");
        host.elapse(1);
        assertTrue(SERVICE.getRemoteVideoTrack().getSinks().contains(view(R.id.primary_video_view)));
        assertEquals(View.VISIBLE, view(R.id.chronometer).getVisibility());
    }

    @Test
    public void switchingStaysOnTheOnlyCamera() {
        // With this camera id removed, only one camera remains, so switching keeps the capturer on
        // its front-camera source.
        shadowOf(host.app.getSystemService(CameraManager.class)).removeCamera("0");
        CameraCapturerCompat capturer = new CameraCapturerCompat(host.app, CameraCapturerCompat.Source.FRONT_CAMERA);
        capturer.switchCamera();
        assertEquals(CameraCapturerCompat.Source.FRONT_CAMERA, capturer.getCameraSource());
    }
}
