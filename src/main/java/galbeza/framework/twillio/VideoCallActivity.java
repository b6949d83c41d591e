/*
 * Runs the full-screen video call screen: it shows who is calling, toggles the local camera and
 * microphone, routes call audio between speaker, wired headset and Bluetooth SCO, and moves local
 * and remote video between a primary view and thumbnail views. Call state lives in static members
 * of TwillioService.Companion, which this activity reads in onCreate and onResume and changes from
 * its button handlers; answer and end actions go back to the service through startService. The
 * audio mode and volume stream are saved in static fields when a call connects and written back on
 * disconnect. Headset and Bluetooth receivers are registered in onResume and unregistered in
 * onPause, and on API 26+ a connected call drops into picture-in-picture, where most controls are
 * hidden.
 */
package galbeza.framework.twillio;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.PictureInPictureParams;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;
import com.syntagitwillio.models.CameraCapturerCompat;
import com.syntagitwillio.models.NotificationType;
import com.twilio.video.VideoTrack;
import com.twilio.video.VideoView;

import galbeza.framework.R;
import galbeza.framework.receivers.NotificationReceiver;
import galbeza.framework.utility.JsonUtil;
import galbeza.framework.utility.SyntagiNotificationManager;
import galbeza.framework.utility.Util;
import galbeza.framework.worker.TwillioWorker;

import tvi.webrtc.RendererCommon;

/**
 * Implements the listener callbacks that the NotificationReceiver, created with this activity in
 * onCreate, is given.
 */
public class VideoCallActivity extends AppCompatActivity implements OnNotificationListener {

    /**
     * Tagged onto the camera and mic request, and checked again in onRequestPermissionsResult to
     * pick out that answer.
     */
    private static final int CAMERA_MIC_PERMISSION_REQUEST_CODE = 1;
    /**
     * MODE_INVALID means the mode has not been captured yet. The field is static, so a value saved
     * by one activity instance is still there in the next one until onVideoCallDisconnect resets
     * it.
     */
    private static int savedAudioMode = AudioManager.MODE_INVALID;
    /**
     * Zero, the default of a static int, means the volume stream has not been captured yet.
     * enableVolumeControl and onVideoCallDisconnect both test against that value.
     */
    private static int savedVolumeControlStream;
    private static final String TAG = "VideoCallActivity";
    private NotificationReceiver notificationReceiver;
    private VideoView primaryVideoView;
    private VideoView thumbnailVideoView;
    private VideoView thumbnailVideoViewOver;
    private TextView tvUser;
    private ImageView ivHome;
    private TextView tvTitle;
    private ImageButton switchCameraActionFab;
    private FloatingActionButton answerCallFab;
    private FloatingActionButton endCallFab;
    private LinearLayout layRightButton;
    private LinearLayout layBottomButton;
    private LinearLayout layUser;
    private RelativeLayout layoutTitle;
    private FrameLayout layoutVideoBg;
    private Chronometer chronometer;
    private ImageView ivUser;
    private TextView tvStatus;
    private View layVideo;
    private View layMute;
    private View laySpeaker;
    private View layBluetooth;
    private ImageView ivVideo;
    private ImageView ivMute;
    private ImageView ivSpeaker;
    private ImageView ivBluetooth;
    /**
     * One instance of each receiver per activity. onResume registers them and onPause unregisters
     * them, so the two calls must stay paired: unregistering a receiver that is not registered
     * throws IllegalArgumentException.
     */
    private HeadphonesIntentReceiver headphonesIntentReceiver = new HeadphonesIntentReceiver();
    private BluetoothIntentReceiver bluetoothIntentReceiver = new BluetoothIntentReceiver();
    /**
     * Set from the PIP_MODE extra in handleNotification. onResume clears it only after it actually
     * enters picture-in-picture.
     */
    private boolean startPipMode = false;
    /**
     * The focus request made on API 26+, kept so that the same request is abandoned.
     */
    private static AudioFocusRequest focusRequest;

    /**
     * Reacts to wired headset plug events by switching between speakerphone and the wired headset,
     * then refreshes both audio icons.
     */
    private class HeadphonesIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "HeadphonesIntentReceiver onReceive: " + intent.getAction());
            // While a Bluetooth headset is connected and SCO is active, plug events are ignored so
            // that a wired headset does not pull audio away from Bluetooth.
            if (Util.isBluetoothHeadsetConnected() && TwillioService.Companion.getAudioManager().isBluetoothScoOn()) {
                return;
            }

            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // State 0 means unplugged and 1 means plugged. A missing extra yields -1, which
                // falls into the default branch and changes no routing.
                int state = intent.getIntExtra("state", -1);
                String message = null;
                switch (state) {
                    case 0:
                        message = "Headset is unplugged";
                        TwillioService.Companion.getAudioManager().setSpeakerphoneOn(true);
                        TwillioService.Companion.getAudioManager().setWiredHeadsetOn(false);
                        break;
                    case 1:
                        message = "Headset is plugged";
                        TwillioService.Companion.getAudioManager().setSpeakerphoneOn(false);
                        TwillioService.Companion.getAudioManager().setWiredHeadsetOn(true);
                        break;
                    default:
                        message = "I have no idea what the headset state is";
                }
                Log.d(TAG, message);
                // Runs for every headset-plug intent, including an unknown state, so the icons
                // always match the audio manager afterwards.
                checkSpeaker();
                checkBluetooth();
            }
        }
    }

    /**
     * Follows Bluetooth headset connection changes. It moves audio onto SCO when a headset
     * connects and back to the speaker when it disconnects.
     */
    private class BluetoothIntentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d(TAG, "BluetoothIntentReceiver onReceive: " + intent.getAction());

            Bundle extras = intent.getExtras();
            // Only STATE_DISCONNECTED and STATE_CONNECTED change routing. The connecting and
            // disconnecting states only reach the icon refresh below.
            int state = extras.getInt(BluetoothAdapter.EXTRA_CONNECTION_STATE);

            switch (state) {
                case BluetoothAdapter.STATE_DISCONNECTED: {
                    // Same sequence as the Bluetooth button's off branch in initializeUI: in-call
                    // mode, stop SCO, speaker on, SCO flag off.
                    TwillioService.Companion.getAudioManager().setMode(AudioManager.MODE_IN_CALL);
                    TwillioService.Companion.getAudioManager().stopBluetoothSco();
                    TwillioService.Companion.getAudioManager().setSpeakerphoneOn(true);
                    TwillioService.Companion.getAudioManager().setBluetoothScoOn(false);
                    break;
                }
                case BluetoothAdapter.STATE_CONNECTED: {
                    TwillioService.Companion.getAudioManager().setMode(AudioManager.MODE_IN_CALL);
                    TwillioService.Companion.getAudioManager().startBluetoothSco();
                    TwillioService.Companion.getAudioManager().setSpeakerphoneOn(false);
                    TwillioService.Companion.getAudioManager().setBluetoothScoOn(true);
                    break;
                }
            }
            checkBluetooth();
            checkSpeaker();
        }
    }

    /**
     * The Bluetooth button is shown only while a headset is connected. select(..., false) draws
     * the selected background, so the icon is highlighted while SCO is on.
     */
    private void checkBluetooth() {
        if (Util.isBluetoothHeadsetConnected()) {
            layBluetooth.setVisibility(View.VISIBLE);
            if (
                    TwillioService.Companion.getAudioManager().isBluetoothScoOn()) {
                select(ivBluetooth, false);
            } else {
                select(ivBluetooth, true);
            }
        } else {
            layBluetooth.setVisibility(View.GONE);
        }
    }

    /**
     * Restores the full call layout, for example in onCreate and when leaving picture-in-picture.
     * Call controls come back only once connected, and the caller card and chronometer only while
     * no remote participant is connected.
     */
    void maximizeView() {
        if (TwillioService.Companion.getConnected()) {
            layRightButton.setVisibility(View.VISIBLE);
            layBottomButton.setVisibility(View.VISIBLE);
            thumbnailVideoView.setVisibility(View.VISIBLE);
            layoutTitle.setVisibility(View.VISIBLE);
            tvTitle.setVisibility(View.VISIBLE);
            // The overlay thumbnail that showed the preview before connecting is hidden once the
            // regular thumbnail is shown.
            thumbnailVideoViewOver.setVisibility(View.GONE);
        }
        if (!TwillioService.Companion.getParticipatConnected()) {
            layUser.setVisibility(View.VISIBLE);
            layoutVideoBg.setVisibility(View.VISIBLE);
            chronometer.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Hides every control and overlay for picture-in-picture. The video views themselves keep
     * their visibility, so the video stays on screen.
     */
    void minimizeView() {
        layRightButton.setVisibility(View.GONE);
        layBottomButton.setVisibility(View.GONE);
        layUser.setVisibility(View.GONE);
        thumbnailVideoView.setVisibility(View.GONE);
        layoutTitle.setVisibility(View.GONE);
        layoutVideoBg.setVisibility(View.GONE);
        chronometer.setVisibility(View.GONE);
    }


    /**
     * NEW_TASK lets this be called from a non-activity context. CLEAR_TOP removes any activities
     * stacked above an existing instance in its task.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, VideoCallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        Log.d(TAG, "VideoCallActivity startActivity called....!");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_MIC_PERMISSION_REQUEST_CODE) {
            boolean cameraAndMicPermissionGranted = true;
            for (int grantResult : grantResults) {
                // The &= folds every result into one flag, so a single denial wins. For example,
                // [GRANTED, DENIED] gives true, then false.
                cameraAndMicPermissionGranted &= grantResult == PackageManager.PERMISSION_GRANTED;
            }

            if (cameraAndMicPermissionGranted) {
                // Creates the local tracks now that the camera and mic are allowed;
                // createLocalTracks in onResume may already have tried this.
                TwillioService.Companion.initLocalTracks(this);
            } else {
                Toast.makeText(this,
                        R.string.permissions_needed,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Handles intents that come from call notifications, from onCreate with the launch intent and
     * from onNewIntent. Only intents carrying a NOTIFICATION_ID and an action are dispatched.
     */
    private void handleNotification(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Overwritten for every intent that has extras, so a later intent without the flag
            // turns a pending picture-in-picture request off again.
            startPipMode = bundle.getBoolean("PIP_MODE", false);
        }
        // -1 is the fallback when the extra is missing, so intents without a notification id only
        // update startPipMode.
        if (intent.getIntExtra(TwillioService.NOTIFICATION_ID, -1) != -1) {
            if (intent.getAction() != null) {
                Log.i(TAG, "VideoCall Intent Action: " + intent.getAction());
                switch (intent.getAction()) {
                    // Incoming and outgoing start actions share this branch. The room data goes to
                    // the service under the intent's own action.
                    case TwillioService.ACTION_RECEIVE_CALL_NOTIFICATION:
                    case TwillioService.ACTION_START_CALL:
                        if (bundle != null) {
                            // A missing VIDEO_ROOM_DATA extra gives null, and then no service call
                            // is made.
                            VideoRoomData videoRoomData = (VideoRoomData) bundle.getSerializable("VIDEO_ROOM_DATA");
                            if (videoRoomData != null) {
                                TwillioService.Companion.startService(this,intent.getAction(), videoRoomData, false);
                            }
                        }
                        break;

                    case TwillioService.ACTION_CALL_RECEIVED_CLICKED:
                        // Goes through the answer button's listener, so the button hides and the
                        // status text changes just as on a tap.
                        receive();
                        break;

                    case TwillioService.ACTION_CALL_END_CLICKED:
                        TwillioService.Companion.startService(this, TwillioService.ACTION_CALL_END_CLICKED);
                        // The activity closes right after asking the service to end the call.
                        finish();
                        break;

                    case TwillioService.ACTION_START_CALL_BACK:
                        // Marks the new call as outgoing and removes the missed-call notification
                        // before handing the room data to the worker as JSON.
                        TwillioService.Companion.setMakeCall(true);
                        SyntagiNotificationManager.cancelNotification(NotificationType.VIDEO_CALL_MISSED_CALL.getCode());
                        if (bundle != null) {
                            VideoRoomData videoRoomData = (VideoRoomData) bundle.getSerializable("VIDEO_ROOM_DATA");
                            if (videoRoomData != null) {
                                TwillioWorker.Companion.startWorker(this, TwillioService.ACTION_START_CALL_BACK, JsonUtil.toJson(videoRoomData));
                            }
                        }
                        break;
                }
            }
        }


    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getIntExtra(TwillioService.NOTIFICATION_ID, -1) != -1) {
            handleNotification(intent);
        }
    }

    @Override
    public void onGetPushNotification(NotificationType notificationType, String message) {

    }

    @Override
    public void onVideoCallConnect() {
        if (TwillioService.Companion.getVideoRoomData() != null && TwillioService.Companion.getVideoRoomData()
                .makeCall) {
            tvStatus.setText("Calling...");
        }
        Log.d(TAG, "onVideoCallConnect called");
        enableVolumeControl(true);
        enableAudioFocus(true);
    }

    @Override
    public void onVideoCallBusy() {
        if (tvStatus != null) {
            tvStatus.setText("On another call");
        }
    }


    @Override
    public void onVideoCallDisconnect() {
        Log.d(TAG, "onVideoCallDisconnect called");
        enableAudioFocus(false);
        enableVolumeControl(false);
        // Both statics are cleared once the disable calls above have restored the saved stream
        // and mode, so the next call captures fresh values.
        savedVolumeControlStream = 0;
        savedAudioMode = AudioManager.MODE_INVALID;
        // Detaches the local track from the thumbnail and attaches it to the primary view before
        // the activity finishes.
        moveLocalVideoToPrimaryView();
        finish();
    }

    @Override
    public void onVideoTrackSubscribed() {
        final long time = System.currentTimeMillis();
        addRemoteParticipantVideo(TwillioService.Companion.getRemoteVideoTrack());
        Log.i("Twilio", "addRemoteParticipantVideo: " + (System.currentTimeMillis() - time));
        primaryVideoView.setListener(new RendererCommon.RendererEvents() {
            @Override
            public void onFirstFrameRendered() {
                Log.i("Twilio", "onFirstFrameRendered: " + (System.currentTimeMillis() - time));
                // moveLocalVideoToThumbnailView posts its view changes with runOnUiThread, so it
                // can be called from this renderer callback whatever thread delivers it.
                moveLocalVideoToThumbnailView();
                Log.i("Twilio", "moveLocalVideoToThumbnailView: " + (System.currentTimeMillis() - time));

            }

            @Override
            public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {

            }
        });


    }

    @Override
    public void onVideoTrackUnSubscribed() {
        removeParticipantVideo(TwillioService.Companion.getRemoteVideoTrack());
        moveLocalVideoToPrimaryView();
    }

    @Override
    public void onParticipantConnect() {

    }

    @Override
    public void onParticipantDisconnect() {

    }

    @Override
    public void createVideoRoomError(String error) {
        if (tvStatus != null) {
            tvStatus.setText(error);
        }
    }

    @Override
    public void onCallEndClicked(VideoRoomData videoRoomData) {
        Log.d(TAG, "onCallEndClicked called");
        onVideoCallDisconnect();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "VideoCallActivity onCreate called....!");
        // From API 27 the activity methods show it over the lock screen and wake the display;
        // older versions use the equivalent window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager != null) {
                keyguardManager.requestDismissKeyguard(this, null);
            }

        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        setContentView(R.layout.activity_video_call);
        initializeUI();
        maximizeView();

        // No answer button for outgoing calls or for calls that are already connected or have a
        // participant.
        if (TwillioService.Companion.getMakeCall() || TwillioService.Companion.getConnected() || TwillioService.Companion.getParticipatConnected()) {
            answerCallFab.hide();
        } else if (!TwillioService.Companion.getConnected()) {
            answerCallFab.show();
        }

        // Runs after maximizeView, which may have just shown layUser, so that the caller card can
        // be hidden again here.
        setUserData();

        // Reapplies the service's stored video and audio toggles, so a recreated activity shows
        // the same state.
        setVideoCallEnable(TwillioService.Companion.getEnableVideo());
        setAudioEnable(TwillioService.Companion.getEnableAudio());
        // Runs after initializeUI because receive() clicks answerCallFab.
        handleNotification(getIntent());
        // Stays registered for the activity's whole lifetime and is unregistered in onDestroy.
        notificationReceiver = new NotificationReceiver(this);
        registerReceiver(notificationReceiver, notificationReceiver.getIntentFilter());
        Log.d(TAG, "VideoCallActivity onCreate end....!");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(notificationReceiver);
    }

    /**
     * Fills the caller card from the service's room data. The card is hidden when a participant is
     * already connected or there is no room data.
     */
    private void setUserData() {
        if (TwillioService.Companion.getParticipatConnected()) {
            layUser.setVisibility(View.GONE);
            return;
        }
        VideoRoomData roomData = TwillioService.Companion.getVideoRoomData();
        if (roomData != null) {
            // Role 1 gets a salutation prefix that defaults to "Dr.". trim drops the trailing
            // space when the name is empty: salutation "Prof" and name "" give "Prof " and then
            // "Prof".
            if (roomData.userRole != null && roomData.userRole.equals(1)) {
                String salutation = roomData.salutation != null ? roomData.salutation : "Dr.";
                tvUser.setText(String.format("%s %s", salutation, roomData.userName).trim());
            } else {
                tvUser.setText(roomData.userName);
            }
            if (!TextUtils.isEmpty(roomData.userImage)) {
                // Picasso loads the trimmed image URL into ivUser asynchronously; with no URL the
                // default drawable is used.
                Picasso.with(this).load(roomData.userImage.trim()).into(ivUser);
            } else {
                ivUser.setImageResource(R.drawable.ic_male);
            }
            if (roomData.makeCall) {
                tvStatus.setText("Dialing...");
            } else {
                tvStatus.setText("Incoming video call...");
            }
        } else {
            layUser.setVisibility(View.GONE);
        }

    }


    /**
     * Looks up every view and wires the click handlers. It must run after setContentView and
     * before anything that touches these fields.
     */
    private void initializeUI() {
        primaryVideoView = findViewById(R.id.primary_video_view);
        thumbnailVideoView = findViewById(R.id.thumbnail_video_view);
        thumbnailVideoViewOver = findViewById(R.id.thumbnail_video_view_over);

        /*
         * Setup the UI
         */
        switchCameraActionFab = findViewById(R.id.switch_camera_action_fab);
        answerCallFab = findViewById(R.id.receive_call_fab);
        endCallFab = findViewById(R.id.decline_call_fab);

        layRightButton = findViewById(R.id.lay_right_buttons);
        layBottomButton = findViewById(R.id.lay_bottom_buttons);
        layUser = findViewById(R.id.lay_user);
        tvUser = findViewById(R.id.tv_user_name);
        ivUser = findViewById(R.id.iv_user);
        ivHome = findViewById(R.id.iv_home);
        tvTitle = findViewById(R.id.tv_title);
        layoutTitle = findViewById(R.id.lay_title);
        layoutVideoBg = findViewById(R.id.lay_video_bg);
        chronometer = findViewById(R.id.chronometer);
        tvStatus = findViewById(R.id.tv_status);
        layVideo = findViewById(R.id.local_video_action_fab);
        layMute = findViewById(R.id.mute_action_fab);
        laySpeaker = findViewById(R.id.speaker_action_fab);
        layBluetooth = findViewById(R.id.bluetooth_action_fab);
        ivVideo = findViewById(R.id.iv_video);
        // Starting tint only; select later replaces the tint and background to match the track
        // state.
        ivVideo.setColorFilter(Color.WHITE);

        ivMute = findViewById(R.id.iv_mic);
        ivMute.setColorFilter(Color.WHITE);

        ivSpeaker = findViewById(R.id.iv_speaker);
        ivBluetooth = findViewById(R.id.iv_bluetooth);
        /*
         * Wire up the call action buttons
         */
        switchCameraActionFab.setVisibility(View.VISIBLE);
        switchCameraActionFab.setOnClickListener(switchCameraClickListener());
        layVideo.setOnClickListener(localVideoClickListener());

        layMute.setVisibility(View.VISIBLE);
        layMute.setOnClickListener(muteClickListener());
        answerCallFab.setOnClickListener(receiveCallClickListener());
        endCallFab.setOnClickListener(endCallClickListener());
        chronometer.setVisibility(View.GONE);
        // Goes through onBackPressed, so on API 26+ a connected call enters picture-in-picture
        // instead of closing.
        ivHome.setOnClickListener(view -> {onBackPressed();});
        laySpeaker.setOnClickListener(view -> {
            // Flips the speakerphone. Both icons are refreshed because checkBluetooth also reads
            // the routing state.
            if (TwillioService.Companion.getAudioManager() != null) {
                TwillioService.Companion.getAudioManager().setSpeakerphoneOn(
                        !TwillioService.Companion.getAudioManager().isSpeakerphoneOn());
            }
            checkSpeaker();
            checkBluetooth();
        });

        layBluetooth.setOnClickListener(view -> {
            // Toggles SCO with the same sequences BluetoothIntentReceiver uses; turning SCO off
            // falls back to the speaker.
            if (
                    TwillioService.Companion.getAudioManager().isBluetoothScoOn()) {
                TwillioService.Companion.getAudioManager().setMode(AudioManager.MODE_IN_CALL);
                TwillioService.Companion.getAudioManager().stopBluetoothSco();
                TwillioService.Companion.getAudioManager().setSpeakerphoneOn(true);
                TwillioService.Companion.getAudioManager().setBluetoothScoOn(false);
            } else {
                TwillioService.Companion.getAudioManager().setMode(AudioManager.MODE_IN_CALL);
                TwillioService.Companion.getAudioManager().startBluetoothSco();
                TwillioService.Companion.getAudioManager().setSpeakerphoneOn(false);
                TwillioService.Companion.getAudioManager().setBluetoothScoOn(true);
            }
            checkSpeaker();
            checkBluetooth();
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause called");
        unregisterReceiver(headphonesIntentReceiver);
        unregisterReceiver(bluetoothIntentReceiver);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (isInPictureInPictureMode) {
                minimizeView();
            } else {
                maximizeView();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "VideoCallActivity onResume....!");
        if (TwillioService.Companion.getParticipatConnected()) {
            // Runs on every resume; addRemoteParticipantVideo skips a track that already has a
            // sink, so the view is not attached twice.
            addRemoteParticipantVideo(TwillioService.Companion.getRemoteVideoTrack());
        } else {
            createLocalTracks();
        }
        checkSpeaker();
        checkBluetooth();
        // ACTION_HEADSET_PLUG is a sticky broadcast, so each registration delivers the current
        // headset state at once and reapplies the wired routing.
        registerReceiver(headphonesIntentReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        registerReceiver(bluetoothIntentReceiver, new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED));
        /*
         * Request permissions.
         */
        if (!checkPermissionForCameraAndMicrophone()) {
            requestPermissionForCameraAndMicrophone();
        }
        // Entered only once the call is connected. Until then startPipMode stays set, and a later
        // resume tries again.
        if (startPipMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (TwillioService.Companion.getConnected()) {
                enterPictureInPictureMode();
                TwillioService.Companion.setPIPMode(true);
                startPipMode = false;
            }

        }
    }

    @Override
    protected void onUserLeaveHint() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && TwillioService.Companion.getConnected()) {
            enterPictureInPictureMode();
        }
    }

    /**
     * Starts from the highlighted look and clears it only when the speaker is off. With no audio
     * manager the icon stays highlighted.
     */
    private void checkSpeaker() {
        select(ivSpeaker, false);
        if (TwillioService.Companion.getAudioManager() != null) {
            if (!TwillioService.Companion.getAudioManager().isSpeakerphoneOn()) {
                select(ivSpeaker, true);
            }
        }
    }

    /**
     * When initLocalTracks returns true, it picks the audio route and then starts the local
     * preview in the overlay thumbnail. Later checks override earlier ones: speaker by default,
     * wired headset over speaker, Bluetooth over both.
     */
    private void createLocalTracks() {
        if (TwillioService.Companion.initLocalTracks(this)) {
            TwillioService.Companion.getAudioManager().setSpeakerphoneOn(true);
            if (TwillioService.Companion.getAudioManager().isWiredHeadsetOn()) {
                TwillioService.Companion.getAudioManager().setSpeakerphoneOn(false);
            }
            if (Util.isBluetoothHeadsetConnected()) {
                TwillioService.Companion.getAudioManager().setMode(AudioManager.MODE_IN_CALL);
                TwillioService.Companion.getAudioManager().startBluetoothSco();
                TwillioService.Companion.getAudioManager().setSpeakerphoneOn(false);
                TwillioService.Companion.getAudioManager().setBluetoothScoOn(true);

            }
            TwillioService.Companion.createLocalTracks(thumbnailVideoViewOver);
            thumbnailVideoViewOver.setVisibility(View.VISIBLE);

        }
    }


    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (TwillioService.Companion.getConnected()) {
                enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
                TwillioService.Companion.setPIPMode(true);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        Log.d(TAG, "finish called");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            TwillioService.Companion.setPIPMode(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.finishAndRemoveTask();
        } else {
            super.finish();
        }
    }

    /**
     * Maps the hardware volume keys to STREAM_MUSIC during a call and back to the captured stream
     * afterwards. Because the capture happens only while the field is 0, turning it on twice keeps
     * the first saved value.
     */
    public void enableVolumeControl(boolean on) {
        // With no prior setVolumeControlStream the first capture is
        // AudioManager.USE_DEFAULT_STREAM_TYPE (Integer.MIN_VALUE), which is non-zero, so it
        // survives until the next reset.
        if (savedVolumeControlStream == 0) {
            savedVolumeControlStream = getVolumeControlStream();
        }
        int volumeControl;
        if (on) {
            volumeControl = AudioManager.STREAM_MUSIC;
        } else {
            // Nothing was captured, so there is no stream to restore.
            if (savedVolumeControlStream == 0) {
                return;
            }
            volumeControl = savedVolumeControlStream;
        }

        this.setVolumeControlStream(volumeControl);
    }

    /**
     * Turning on requests focus, saves the current mode once and switches to communication mode.
     * Turning off writes the saved mode back and abandons focus.
     */
    public void enableAudioFocus(boolean on) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (on) {
            requestAudioFocus(audioManager);
            // MODE_INVALID stands for "not captured yet", so a saved MODE_NORMAL (0) is written
            // back on disable too.
            if (savedAudioMode == AudioManager.MODE_INVALID) {
                // It is captured only once, before the switch to MODE_IN_COMMUNICATION.
                savedAudioMode = audioManager.getMode();
            }
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            if (savedAudioMode != AudioManager.MODE_INVALID) {
                audioManager.setMode(savedAudioMode);
            }
            // On API 26+ the request stored by requestAudioFocus is abandoned; otherwise the
            // legacy call with a null listener matches the legacy request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
                audioManager.abandonAudioFocusRequest(focusRequest);
            } else {
                audioManager.abandonAudioFocus(null);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void requestAudioFocus(AudioManager audioManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        } else {
            AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();

            focusRequest =
                    new AudioFocusRequest
                            .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                            .setAudioAttributes(playbackAttributes)
                            .setAcceptsDelayedFocusGain(true)
                            .setOnAudioFocusChangeListener(
                                    i -> {
                                        Log.i(TAG, "OnAudioFocusChangeListener(): " + i);
                                    }
                            )
                            .build();
            audioManager.requestAudioFocus(focusRequest);
        }
    }

    /**
     * True only when both the camera and the microphone are granted.
     */
    private boolean checkPermissionForCameraAndMicrophone() {
        int resultCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int resultMic = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        return resultCamera == PackageManager.PERMISSION_GRANTED &&
                resultMic == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * When the system says a rationale should be shown, only a toast appears and no request is
     * made this time; otherwise both permissions are requested together.
     */
    private void requestPermissionForCameraAndMicrophone() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CAMERA) ||
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.RECORD_AUDIO)) {
            Toast.makeText(this,
                    R.string.permissions_needed,
                    Toast.LENGTH_SHORT).show();
        } else {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.CAMERA,
                            Manifest.permission.RECORD_AUDIO},
                    CAMERA_MIC_PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Tells the service the call was answered, hides the button and shows "Connecting..." until
     * remote video arrives.
     */
    private View.OnClickListener receiveCallClickListener() {
        return view -> {
            TwillioService.Companion.startService(this, TwillioService.ACTION_CALL_RECEIVED_CLICKED);
            answerCallFab.hide();
            tvStatus.setText("Connecting...");
        };
    }

    /**
     * Uses the button's listener when the view exists, so the UI and the service change together.
     * Without the view it only tells the service.
     */
    void receive() {
        if (answerCallFab != null) {
            answerCallFab.callOnClick();
        } else {
            TwillioService.Companion.startService(this, TwillioService.ACTION_CALL_RECEIVED_CLICKED);
        }

    }

    /**
     * Only notifies the service; unlike the notification path in handleNotification, the activity
     * is not finished here.
     */
    private View.OnClickListener endCallClickListener() {
        return view -> {
            TwillioService.Companion.startService(this, TwillioService.ACTION_CALL_END_CLICKED);
        };
    }

    private View.OnClickListener switchCameraClickListener() {
        return v -> {
            // The camera source is read before switching, so it describes the old camera: BACK
            // before the switch means FRONT afterwards, so mirroring is turned on.
            CameraCapturerCompat cameraCapturerCompat = TwillioService.Companion.getCameraCapturer();
            if (cameraCapturerCompat != null) {
                CameraCapturerCompat.Source cameraSource = TwillioService.Companion.getCameraCapturer().getCameraSource();
                TwillioService.Companion.getCameraCapturer().switchCamera();
                // Mirroring is applied to the first visible local view, checked in this order:
                // thumbnail, then overlay, then primary.
                if (thumbnailVideoView.getVisibility() == View.VISIBLE) {
                    thumbnailVideoView.setMirror(
                            cameraSource == CameraCapturerCompat.Source.BACK_CAMERA);
                } else if (thumbnailVideoViewOver.getVisibility() == View.VISIBLE) {
                    thumbnailVideoViewOver.setMirror(
                            cameraSource == CameraCapturerCompat.Source.BACK_CAMERA);
                } else {
                    primaryVideoView.setMirror(
                            cameraSource == CameraCapturerCompat.Source.BACK_CAMERA);
                }
            }
        };
    }

    /**
     * Shows "Connecting..." and hides the answer button. A track is attached only when it has no
     * sinks yet, and only then is the participant marked as connected.
     */
    public void addRemoteParticipantVideo(VideoTrack videoTrack) {
        tvStatus.setText("Connecting...");
        answerCallFab.hide();
        /*
         * Attach the remote track to the primary view if nothing renders it yet
         */
        if (videoTrack != null && videoTrack.getSinks().size() <= 0) {
            TwillioService.Companion.setParticipatConnected(true);
            // Remote video is never mirrored, whatever the local camera set before.
            primaryVideoView.setMirror(false);
            videoTrack.addSink(primaryVideoView);
        }
    }

    /**
     * Detaches the remote track from the primary view; does nothing when either the view or the
     * track is null.
     */
    public void removeParticipantVideo(VideoTrack videoTrack) {
        if (primaryVideoView != null && videoTrack != null) {
            videoTrack.removeSink(primaryVideoView);
        }
    }

    private View.OnClickListener localVideoClickListener() {
        return view -> {
            /*
             * Enable/disable the local video track
             */
            if (TwillioService.Companion.getLocalVideoTrack() != null) {
                // The new state is the opposite of the track's current one; it is stored in the
                // service so that onCreate can restore it.
                boolean enable = !TwillioService.Companion.getLocalVideoTrack().isEnabled();
                TwillioService.Companion.setEnableVideo(enable);
                setVideoCallEnable(enable);
            }
        };
    }

    private View.OnClickListener muteClickListener() {
        return view -> {

            if (TwillioService.Companion.getLocalAudioTrack() != null) {
                // Same toggle pattern as the video button, applied to the local audio track.
                boolean enable = !TwillioService.Companion.getLocalAudioTrack().isEnabled();
                TwillioService.Companion.setEnableAudio(enable);
                setAudioEnable(enable);
            }
        };
    }

    /**
     * on=true draws a plain white icon; on=false draws a black icon on the selected background.
     * Mic and video use the selected look for off, while speaker and Bluetooth use it for active.
     */
    private void select(ImageView v, boolean on) {
        int color = Color.BLACK;
        if (on) {
            v.setBackgroundResource(0);
            color = Color.WHITE;

        } else {
            v.setBackgroundResource(R.drawable.shape_selected);
        }
        v.setColorFilter(color);
    }

    /**
     * The icon always updates. The track and the switch-camera button change only when a local
     * video track exists, and the button hides while video is off.
     */
    private void setVideoCallEnable(boolean enable) {
        select(ivVideo, enable);
        if (TwillioService.Companion.getLocalVideoTrack() != null) {
            /*
             * Enable/disable the local video track
             */
            TwillioService.Companion.getLocalVideoTrack().enable(enable);
            switchCameraActionFab.setVisibility(enable ? View.VISIBLE : View.GONE);
        }

    }

    private void setAudioEnable(boolean enable) {
        select(ivMute, enable);
        if (TwillioService.Companion.getLocalAudioTrack() != null) {
            TwillioService.Companion.getLocalAudioTrack().enable(enable);
        }
    }

    /**
     * Starts the call timer from the service's start time, hides the caller card and title, moves
     * the local track to the thumbnail and shrinks the overlay preview out of the way.
     */
    public void moveLocalVideoToThumbnailView() {
        runOnUiThread(() -> {
            chronometer.setBase(TwillioService.Companion.getCurrentTime());
            chronometer.start();
            chronometer.setVisibility(View.VISIBLE);
            tvTitle.setVisibility(View.GONE);
            layUser.setVisibility(View.GONE);
            layoutVideoBg.setVisibility(View.GONE);
            if (TwillioService.Companion.getLocalVideoTrack() != null) {
                TwillioService.Companion.getLocalVideoTrack().addSink(thumbnailVideoView);
                // The arguments are Y before X: height 1 to 0.2 and width 1 to 0.3, so the overlay
                // shrinks to 30% by 20% of its size.
                scaleView(thumbnailVideoViewOver, 1, .2f, 1f, .3f);
            }

            // Mirrors the thumbnail only for the front camera, and only when permissions allow a
            // camera capturer to exist.
            if (checkPermissionForCameraAndMicrophone() && TwillioService.Companion.getCameraCapturer() != null) {
                thumbnailVideoView.setMirror(TwillioService.Companion.getCameraCapturer().getCameraSource() ==
                        CameraCapturerCompat.Source.FRONT_CAMERA);
            }
        });
    }

    /**
     * The ScaleAnimation constructor takes X before Y, so the parameters are reordered here. The
     * pivot at 4% width and 88% height shrinks the view toward its lower-left corner, and
     * fillAfter keeps the final scale.
     */
    public void scaleView(View view, float fromY, float toY, float fromX, float toX) {
        ScaleAnimation scaleAnimation = new ScaleAnimation(
                fromX, toX, fromY, toY,
                Animation.RELATIVE_TO_SELF, 0.04f, /* pivot point of X scaling */
                Animation.RELATIVE_TO_SELF, 0.88f /* pivot point of Y scaling */);
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The end swap always hides thumbnailVideoViewOver and shows thumbnailVideoView,
                // whichever view was animated.
                thumbnailVideoViewOver.setVisibility(View.GONE);
                thumbnailVideoView.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        scaleAnimation.setDuration(800);
        view.startAnimation(scaleAnimation);
    }

    /**
     * Hides the thumbnail and moves the local track's sink from the thumbnail to the primary view,
     * mirroring it for the front camera.
     */
    public void moveLocalVideoToPrimaryView() {
        if (thumbnailVideoView.getVisibility() == View.VISIBLE) {
            thumbnailVideoView.setVisibility(View.GONE);
        }
        if (TwillioService.Companion.getLocalVideoTrack() != null) {
            TwillioService.Companion.getLocalVideoTrack().removeSink(thumbnailVideoView);
            TwillioService.Companion.getLocalVideoTrack().addSink(primaryVideoView);
        }
        if (TwillioService.Companion.getCameraCapturer() != null) {
            primaryVideoView.setMirror(TwillioService.Companion.getCameraCapturer().getCameraSource() ==
                    CameraCapturerCompat.Source.FRONT_CAMERA);
        }
    }

}
