/*
 * Runs a video call as an Android service on top of the Twilio Video SDK: it rings or dials,
 * creates local audio and video tracks, connects to a room, follows remote participants and tears
 * everything down when the call ends. Callers drive it by starting the service with one of the
 * companion's action strings, and onStartCommand routes each action to connectToRoom,
 * endCallClicked or the ringing and timeout helpers. Call state sits in companion fields that the
 * call screen also reads, and the service reports progress back through broadcast intents. A
 * shared text buffer records events and is saved to Preferences and handed to TwillioWorker for
 * upload when an incoming call arrives and when the service is destroyed.
 */
package galbeza.framework.twillio

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.syntagitwillio.models.CameraCapturerCompat
import com.syntagitwillio.models.NotificationType
import com.twilio.video.ConnectOptions
import com.twilio.video.EncodingParameters
import com.twilio.video.LocalAudioTrack
import com.twilio.video.LocalParticipant
import com.twilio.video.LocalVideoTrack
import com.twilio.video.LogLevel
import com.twilio.video.LogModule
import com.twilio.video.NetworkQualityLevel
import com.twilio.video.RemoteAudioTrack
import com.twilio.video.RemoteAudioTrackPublication
import com.twilio.video.RemoteDataTrack
import com.twilio.video.RemoteDataTrackPublication
import com.twilio.video.RemoteParticipant
import com.twilio.video.RemoteVideoTrack
import com.twilio.video.RemoteVideoTrackPublication
import com.twilio.video.Room
import com.twilio.video.TrackPriority
import com.twilio.video.TwilioException
import com.twilio.video.Video
import com.twilio.video.VideoView

import java.util.Calendar
import java.util.Collections
import java.util.Locale
import java.util.Objects

import kotlin.jvm.JvmStatic

import galbeza.framework.utility.JsonUtil
import galbeza.framework.utility.Preferences
import galbeza.framework.utility.SyntagiNotificationManager
import galbeza.framework.worker.TwillioWorker

import tvi.webrtc.Camera2Enumerator
import tvi.webrtc.voiceengine.WebRtcAudioUtils

class TwillioService : Service() {
    /**
     * Created on the thread that builds the service, which for a Service is the main thread, so
     * both timeout callbacks run there alongside the SDK listeners.
     */
    private val handler = Handler()
    private val callBackList = ArrayList<Runnable>()
    /**
     * Vibration pattern of alternating off and on durations in milliseconds: start at once,
     * vibrate 500 ms, pause 1000 ms. playRing repeats it from index 0 until stopPlayer cancels the
     * vibrator.
     */
    private val pattern = longArrayOf(0, 500, 1000)

    private var mRingtone: Ringtone? = null

    /**
     * Kept so that onDestroy can unregister the same receiver instance that
     * registerScreenOnOfReceiver registered.
     */
    private var myBroadCastReceiver: MyBroadCastReceiver? = null

    /**
     * One notification id is reused for every call notification, so each showNotification call
     * replaces the previous one instead of stacking a new one.
     */
    private var NOTIF_ID = 1000011
    /**
     * Channel ids are derived from the notification id: "1000011" for incoming calls and "1000012"
     * for outgoing or ongoing calls, which lets each get its own importance in createChannel.
     */
    private var NOTIFICATION_CHANNAL_INCOMING = NOTIF_ID.toString()
    private var NOTIFICATION_CHANNAL_OUTGOING = (NOTIF_ID + 1).toString()

    companion object {

        // Intent handed to SyntagiNotificationManager as the target of the missed-call
        // notification; it stays null until other code assigns it.
        var SPLASH_CLASS: Intent? = null
        const val TAG = "TwillioService"
        const val ACTION_RECEIVE_CALL_NOTIFICATION = "call_receiving"
        const val ACTION_START_CALL = "call_stating"
        const val ACTION_START_CALL_BACK = "call_back_stating"
        const val ACTION_CALL_RECEIVED_CLICKED = "call_received"
        const val ACTION_CALL_END_CLICKED = "call_end"
        const val ACTION_CALL_END_PUSH_NOTIFICATION = "call_end_push_notification"
        const val ACTION_UPLOAD_LOGS = "upload_logs"
        const val ACTION_CONNECT_ROOM = "action_connect_room"
        const val NOTIFICATION_ID = "NOTIFICATION_ID"

        const val CREATE_ROOM = "create_room"

        // Room details for the current call, filled from the start intent's extras and cleared
        // again by stopTwillioService. connectToRoom reads the token, room id and appointment id
        // from it.
        var videoRoomData: VideoRoomData? = null

        //Twillio
        var localParticipant: LocalParticipant? = null
        var localVideoTrack: LocalVideoTrack? = null
        var localAudioTrack: LocalAudioTrack? = null
        var cameraCapturer: CameraCapturerCompat? = null
        var remoteVideoTrack: RemoteVideoTrack? = null
        var isPIPMode = false
        // Event log shared by every service instance. onCreate clears it, nearly every step
        // appends a line, and it is written to Preferences under "upload_logs" for TwillioWorker
        // to upload.
        private val stringBuilder = StringBuilder()
        var participatConnected = false

        var audioManager: AudioManager? = null

        var connected: Boolean = false

        var running: Boolean = false

        var enableVideo: Boolean = true

        var enableAudio: Boolean = true
        // Set by the four-argument startService; when true, initLocalTracks goes on to request a
        // room connection once the tracks exist.
        var makeCall = true

        // Taken from the elapsedRealtime clock, which keeps counting through deep sleep;
        // addRemoteParticipant resets it when the other side joins.
        var currentTime: Long = SystemClock.elapsedRealtime()

        // Returns true only when the device has some camera and both CAMERA and RECORD_AUDIO are
        // granted; a device without any camera reports false even with both permissions granted.
        private fun checkPermissionForCameraAndMicrophone(context: Context): Boolean {
            Log.i(TAG, "checkPermissionForCameraAndMicrophone()")
            val hasCamera = context.packageManager
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
            val resultCamera = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA
            )
            val resultMic = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO
            )
            stringBuilder.append("permissions: ${hasCamera && resultCamera == PackageManager.PERMISSION_GRANTED && resultMic == PackageManager.PERMISSION_GRANTED}")
                .append("\n")
            return hasCamera && resultCamera == PackageManager.PERMISSION_GRANTED
                    && resultMic == PackageManager.PERMISSION_GRANTED
        }

        // Builds the Decline action. It opens VideoCallActivity in a fresh task with
        // ACTION_CALL_END_CLICKED and the notification id as an extra. Request code 0 is shared
        // with the answer intent, but the two differ in action, so the system keeps them as
        // separate PendingIntents and FLAG_UPDATE_CURRENT only refreshes the extras of each.
        private fun finishCallPendingIntent(notifId: Int, context: Context): PendingIntent {
            val intentDeclineCall =
                Intent(context, VideoCallActivity::class.java)
            intentDeclineCall.action = ACTION_CALL_END_CLICKED
            intentDeclineCall.flags =
                Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            intentDeclineCall.putExtra(NOTIFICATION_ID, notifId)
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    PendingIntent.FLAG_IMMUTABLE
            return PendingIntent.getActivity(
                context,
                0,
                intentDeclineCall,
                flags
            )
        }

        // Builds the Answer action. It opens VideoCallActivity with ACTION_CALL_RECEIVED_CLICKED;
        // FLAG_IMMUTABLE keeps the receiving side from altering the intent.
        private fun receiveCallPendingIntent(notifId: Int, context: Context): PendingIntent {
            val intentReceiveCall = Intent(context, VideoCallActivity::class.java)
            intentReceiveCall.action = ACTION_CALL_RECEIVED_CLICKED
            intentReceiveCall.putExtra(NOTIFICATION_ID, notifId)
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    PendingIntent.FLAG_IMMUTABLE
            return PendingIntent.getActivity(
                context,
                0,
                intentReceiveCall,
                flags
            )
        }

        @JvmStatic
        fun createLocalTracks(primaryVideoView: VideoView) {
            Log.i(TAG, "createLocalTracks()")
            stringBuilder.append(
                "createLocalTracks => localVideoTrackSize: " + localVideoTrack?.sinks?.size)
                .append("\n")
            primaryVideoView.mirror = true
            if ((localVideoTrack?.sinks?.size ?: 0) > 0) {
                for (sink in localVideoTrack?.sinks!!) {
                    localVideoTrack?.removeSink(sink)
                }
            }

            localVideoTrack?.addSink(primaryVideoView)
            if (localParticipant != null && localVideoTrack != null) {
                localParticipant?.publishTrack(localVideoTrack!!)
            }
        }

        @JvmStatic
        fun initLocalTracks(context: Context): Boolean {
            Log.i(TAG, "initLocalTracks()")
            stringBuilder.append("initLocalTracks => audioManager: $audioManager " +
                    "||"+
                    " localAudioTrack: $localAudioTrack " +
                    "||"+
                    "  localVideoTrack: $localVideoTrack ||"+
                    " localParticipant: $localParticipant")
                .append("\n")
            // Cached in the companion so the speakerphone setting from onCreate and later audio
            // routing act on the same manager.
            if (audioManager == null) {
                audioManager = context.getSystemService(AUDIO_SERVICE) as AudioManager?
            }
            // Check camera and microphone permissions. Needed in Android M.
            val granted = checkPermissionForCameraAndMicrophone(context)
            if (granted) {
                // Create a local audio track
                if (localAudioTrack == null) {
                    localAudioTrack = LocalAudioTrack.create(context, true)
                }
                if (localVideoTrack == null) {
                    var frontCameraId: String? = null
                    val camera2enumerator = Camera2Enumerator(context)
                    val deviceNames = camera2enumerator.deviceNames
                    // Picks the first front-facing device that Camera2 reports; with none,
                    // localVideoTrack stays null and connectToRoom later joins with audio only
                    // after showing a toast.
                    for (deviceName in deviceNames) {
                        if (camera2enumerator.isFrontFacing(deviceName)) {
                            frontCameraId = deviceName
                            break
                        }
                    }
                    if (frontCameraId != null) {
                        // The capturer outlives a single track, so re-creating the video track
                        // after a release reuses the same capturer.
                        if (cameraCapturer == null) {
                            cameraCapturer =
                                CameraCapturerCompat(context, CameraCapturerCompat.Source.FRONT_CAMERA)
                        }
                        localVideoTrack =
                            LocalVideoTrack.create(context, true, cameraCapturer!!)
                    }
                } else {
                    localVideoTrack!!.enable(enableVideo)
                    // A view that is rebuilt while the remote side is already connected gets the
                    // subscribed broadcast again so it can re-attach the remote video.
                    if (participatConnected) {
                        context.sendBroadcast(Intent("com.syntagi.ACTION_VIDEO_TRACK_SUBSCRIBED"))
                    }
                }
                if (makeCall) {
                    if (videoRoomData != null) {
                        // Goes through the service rather than calling connectToRoom directly,
                        // because that method belongs to the service instance. onStartCommand
                        // ignores ACTION_CONNECT_ROOM once a room exists or is connected, so
                        // repeated calls do not open a second room.
                        startService(context, ACTION_CONNECT_ROOM)
                    }
                }
                //return true in case of permission is granted
                return true
            } else {
                return false
            }
        }

        @JvmStatic
        fun startService(context: Context, action: String) {
            Log.i(TAG, "startService ($action)")
            stringBuilder.append("startService: $action").append("\n")
            val intent = Intent(context, TwillioService::class.java)
            intent.action = action
            context.startService(intent)
        }

        @JvmStatic
        fun startService(
            context: Context,
            action: String,
            data: VideoRoomData?,
            makeCall: Boolean,
        ) {
            stringBuilder.append("startService: $action" + " makeCall: " + makeCall + " " + data)
                .append("\n")
            this.makeCall = makeCall
            val intent = Intent(context, TwillioService::class.java)
            intent.action = action
            val bundle = Bundle()
            bundle.putSerializable("videoRoomData", data)
            intent.putExtras(bundle)
            if (!running && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
                running = true
            } else {
                context.startService(intent)
            }
        }

        // Does nothing for null data; otherwise shows the missed-call notification titled by
        // NotificationType and naming the caller, opening SPLASH_CLASS.
        fun showMissedCallNotification(data: VideoRoomData?) {

            if (data == null) {
                return
            }
            Log.d(TAG, "showMissedCallNotification")

            val notificationType = NotificationType.VIDEO_CALL_MISSED_CALL
            SyntagiNotificationManager.show(
                notificationType,
                SPLASH_CLASS,
                notificationType.title,
                data.userName,
                0
            )

        }
    }

    /**
     * Upper-cases only the first character and leaves the rest unchanged: "samsung" becomes
     * "Samsung", "Pixel" stays as it is, and null or "" give "".
     */
    private fun capitalize(s: String?): String {
        if (s == null || s.isEmpty()) {
            return ""
        }
        val first = s[0]
        return if (Character.isUpperCase(first)) {
            s
        } else {
            Character.toUpperCase(first).toString() + s.substring(1)
        }
    }

    /**
     * Joins the Twilio room described by videoRoomData, at most once per call. Without a usable
     * room id, it asks TwillioWorker to create the room for the appointment and returns without
     * connecting. Otherwise it makes sure the local tracks exist, builds ConnectOptions from the
     * token and room name, and starts the connection with roomListener as the callback.
     */
    private fun connectToRoom() {
        Log.i(TAG, "connectToRoom()")
        stringBuilder.append("connectToRoom() => localAudioTrack: $localAudioTrack localVideoTrack: $localVideoTrack connected: $connected")
            .append("\n")
        // After onConnected sets connected, answering again or a repeated connect action is a
        // no-op.
        if (connected) return
        // The room id may be null, empty, or the literal text "null" when a null value was turned
        // into a string upstream; all three count as having no room yet.
        if (videoRoomData?.roomId == null ||
            videoRoomData?.roomId == "" ||
            videoRoomData?.roomId == "null"
        ) {
            // roomCreating keeps a second answer or connect action from starting a second
            // create-room worker; only stopTwillioService clears it.
            if (roomCreating) return
            roomCreating = true
            stringBuilder.append("create room api calling...!").append("\n")
            if (applicationContext != null && videoRoomData?.appointmentId != null) {
                TwillioWorker.startWorker(
                    applicationContext,
                    CREATE_ROOM,
                    videoRoomData?.appointmentId!!
                )
            }
            return
        }
        if ((localAudioTrack == null || localVideoTrack == null)) {
                Log.i(TAG, "localAudioTrack == null || localVideoTrack == null")
            // With makeCall set, this can queue an ACTION_CONNECT_ROOM start. That command is
            // handled on the main thread after this method returns, when mRoom is already set, so
            // the guard in onStartCommand drops it.
            initLocalTracks(this)
        }
        // mRoom is assigned as soon as Video.connect returns, before onConnected fires, so a
        // second call during connecting also skips this block.
        if (mRoom == null) {
            videoRoomData?.let {
                val builder = ConnectOptions.Builder(videoRoomData!!.token)
                    .roomName(videoRoomData?.roomId!!)

                // Add local audio track to connect options to share with participants.
                localAudioTrack?.let {
                    builder.audioTracks(
                        Collections.singletonList(
                            localAudioTrack
                        )
                    )
                } ?: showToast("Could not connect the audio. Please try again!")

                // Add local video track to connect options to share with participants.
                localVideoTrack?.let {
                    builder.videoTracks(
                        Collections.singletonList(
                            localVideoTrack
                        )
                    )
                } ?: showToast("Could not connect the video. Please try again!")

                // The EncodingParameters constructor takes the maximum audio bitrate first and the
                // maximum video bitrate second.
                builder.encodingParameters(EncodingParameters(16, 0))
                val connectOptions = builder.build()
                stringBuilder.append("Room connecting..." + videoRoomData?.roomId!!)
                    .append("\n")
                // Start time for the connect and subscribe latencies that the listeners write to
                // the log buffer.
                recordTime = System.currentTimeMillis()
                mRoom = Video.connect(this, connectOptions, roomListener())
                stringBuilder.append("room Created called..!!").append("\n")
                Log.i(TAG, "room Created..!!")
            }
        }
    }

    /**
     * Ends the call on this side. It disconnects a room that is not already disconnected, tells
     * TwillioWorker about the end with the room data as JSON, releases both local tracks and stops
     * the service. The worker call has to come before stopTwillioService, which sets videoRoomData
     * to null. A disconnect later reaches onDisconnected, which calls stopTwillioService again and
     * finds the tracks already null.
     */
    private fun endCallClicked() {
        stringBuilder.append("callEnd()...!").append("\n")
        Log.i(TAG, "endCallClicked()")
        if (mRoom != null && mRoom?.state !== Room.State.DISCONNECTED) {
            mRoom?.disconnect()
        }
        TwillioWorker.startWorker(this, ACTION_CALL_END_CLICKED, JsonUtil.toJson(videoRoomData))
        localAudioTrack?.release()
        localAudioTrack = null
        localVideoTrack?.release()
        localVideoTrack = null
        stopTwillioService()
    }

    /**
     * Per-participant listener attached in addRemoteParticipant. Only video subscribe and
     * unsubscribe change call state; the other callbacks log or pass through to the default
     * implementation.
     */
    private fun mediaListener(): RemoteParticipant.Listener {
        return object : RemoteParticipant.Listener {

            override fun onAudioTrackDisabled(
                remoteParticipant: RemoteParticipant, remoteAudioTrackPublication: RemoteAudioTrackPublication
            ) {
                Log.i(TAG, "onAudioTrackDisabled()")
            }

            override fun onAudioTrackEnabled(
                remoteParticipant: RemoteParticipant, remoteAudioTrackPublication: RemoteAudioTrackPublication
            ) {
                Log.i(TAG, "onAudioTrackEnabled()")
            }

            override fun onAudioTrackPublished(
                remoteParticipant: RemoteParticipant, remoteAudioTrackPublication: RemoteAudioTrackPublication
            ) {
                Log.i(TAG, "onAudioTrackPublished()" + remoteParticipant.identity)
            }

            override fun onAudioTrackSubscribed(
                remoteParticipant: RemoteParticipant, remoteAudioTrackPublication: RemoteAudioTrackPublication, remoteAudioTrack: RemoteAudioTrack
            ) {
                Log.i(TAG, "onAudioTrackSubscribed()" + remoteParticipant.identity)
                stringBuilder.append("onAudioTrackSubscribed(): " + remoteParticipant.identity+"\n")
                // Elapsed milliseconds since connectToRoom started, recorded for diagnosing slow
                // calls.
                stringBuilder.append("AudioTrackSubscribedTime: " + (System.currentTimeMillis() - recordTime)).append("\n")
            }

            override fun onAudioTrackSubscriptionFailed(
                remoteParticipant: RemoteParticipant,
                remoteAudioTrackPublication: RemoteAudioTrackPublication,
                twilioException: TwilioException
            ) {
                Log.i(TAG, "onAudioTrackSubscriptionFailed()" + remoteParticipant.identity)
            }

            override fun onAudioTrackUnpublished(
                remoteParticipant: RemoteParticipant,
                remoteAudioTrackPublication: RemoteAudioTrackPublication
            ) {
                Log.i(TAG, "onAudioTrackUnpublished()" + remoteParticipant.identity)
            }

            override fun onAudioTrackUnsubscribed(
                remoteParticipant: RemoteParticipant,
                remoteAudioTrackPublication: RemoteAudioTrackPublication,
                remoteAudioTrack: RemoteAudioTrack
            ) {
                Log.i(TAG, "onAudioTrackUnsubscribed()" + remoteParticipant.identity)
            }

            override fun onDataTrackPublished(
                remoteParticipant: RemoteParticipant,
                remoteDataTrackPublication: RemoteDataTrackPublication
            ) {
                Log.i(TAG, "onDataTrackPublished()" + remoteParticipant.identity)
            }

            override fun onDataTrackSubscribed(
                remoteParticipant: RemoteParticipant,
                remoteDataTrackPublication: RemoteDataTrackPublication,
                remoteDataTrack: RemoteDataTrack
            ) {
                Log.i(TAG, "onDataTrackSubscribed()")
            }

            override fun onDataTrackSubscriptionFailed(
                remoteParticipant: RemoteParticipant,
                remoteDataTrackPublication: RemoteDataTrackPublication,
                twilioException: TwilioException
            ) {
                Log.i(TAG, "onDataTrackSubscriptionFailed()")
            }

            override fun onDataTrackUnpublished(
                remoteParticipant: RemoteParticipant,
                remoteDataTrackPublication: RemoteDataTrackPublication
            ) {
                Log.i(TAG, "onDataTrackUnpublished()" + remoteParticipant.identity)
            }

            override fun onDataTrackUnsubscribed(
                remoteParticipant: RemoteParticipant,
                remoteDataTrackPublication: RemoteDataTrackPublication,
                remoteDataTrack: RemoteDataTrack
            ) {
                Log.i(TAG, "onDataTrackUnsubscribed()")
            }

            override fun onVideoTrackDisabled(
                remoteParticipant: RemoteParticipant,
                remoteVideoTrackPublication: RemoteVideoTrackPublication
            ) {
                Log.i(TAG, "onVideoTrackDisabled()")
            }

            override fun onVideoTrackEnabled(
                remoteParticipant: RemoteParticipant,
                remoteVideoTrackPublication: RemoteVideoTrackPublication
            ) {
                Log.i(TAG, "onVideoTrackEnabled()")
            }

            override fun onVideoTrackPublished(
                remoteParticipant: RemoteParticipant,
                remoteVideoTrackPublication: RemoteVideoTrackPublication
            ) {
                Log.i(TAG, "onVideoTrackPublished()" + remoteParticipant.identity)
            }

            /**
             * Fires when the remote video arrives after the participant was added. The track is
             * stored in the companion for the call screen to render, ringing stops, and the
             * subscribed broadcast tells the screen to attach it.
             */
            override fun onVideoTrackSubscribed(
                remoteParticipant: RemoteParticipant,
                remoteVideoTrackPublication: RemoteVideoTrackPublication, remoteVideoTrack: RemoteVideoTrack
            ) {
                Log.i(TAG, "onVideoTrackSubscribed: "+ (System.currentTimeMillis() - recordTime))
                Log.i(TAG, "onVideoTrackSubscribed(): " + remoteParticipant.identity)
                stringBuilder.append("onVideoTrackSubscribed(): " + remoteParticipant.identity)
                    .append("\n")
                stringBuilder.append("VideoTrackSubscribedTime: " + (System.currentTimeMillis() - recordTime)).append("\n")
                // The "recording-bot" participant is skipped everywhere in this class, so its
                // tracks never replace the caller's video or stop the ring.
                if (remoteParticipant.identity == "recording-bot") {
                    return
                }
                stopPlayer()
                TwillioService.remoteVideoTrack = remoteVideoTrack
                sendBroadcast(Intent("com.syntagi.ACTION_VIDEO_TRACK_SUBSCRIBED"))
            }

            override fun onVideoTrackSubscriptionFailed(
                remoteParticipant: RemoteParticipant,
                remoteVideoTrackPublication: RemoteVideoTrackPublication,
                twilioException: TwilioException
            ) {

                Log.i(TAG, "onVideoTrackSubscriptionFailed()")
            }

            override fun onVideoTrackUnpublished(
                remoteParticipant: RemoteParticipant,
                remoteVideoTrackPublication: RemoteVideoTrackPublication
            ) {
                Log.i(TAG, "onVideoTrackUnpublished()" + remoteParticipant.identity)
            }

            override fun onVideoTrackUnsubscribed(
                remoteParticipant: RemoteParticipant,
                remoteVideoTrackPublication: RemoteVideoTrackPublication, remoteVideoTrack: RemoteVideoTrack
            ) {
                Log.i(TAG, "onVideoTrackUnsubscribed()")
                stringBuilder.append("onVideoTrackUnsubscribed(): " + remoteParticipant.identity)
                    .append("\n")
                if (remoteParticipant.identity == "recording-bot") {
                    return
                }
                stopPlayer()
                // The unsubscribed broadcast goes out only while participatConnected is false.
                if (!participatConnected) {
                    sendBroadcast(Intent("com.syntagi.ACTION_VIDEO_TRACK_UN_SUBSCRIBED"));
                }
            }

            override fun onAudioTrackPublishPriorityChanged(
                remoteParticipant: RemoteParticipant,
                remoteAudioTrackPublication: RemoteAudioTrackPublication,
                trackPriority: TrackPriority
            ) {
                super.onAudioTrackPublishPriorityChanged(remoteParticipant, remoteAudioTrackPublication, trackPriority)
            }

            override fun onDataTrackPublishPriorityChanged(
                remoteParticipant: RemoteParticipant,
                remoteDataTrackPublication: RemoteDataTrackPublication,
                trackPriority: TrackPriority
            ) {
                super.onDataTrackPublishPriorityChanged(remoteParticipant, remoteDataTrackPublication, trackPriority)
            }

            override fun onNetworkQualityLevelChanged(
                remoteParticipant: RemoteParticipant, networkQualityLevel: NetworkQualityLevel
            ) {
                super.onNetworkQualityLevelChanged(remoteParticipant, networkQualityLevel)
            }

            override fun onVideoTrackPublishPriorityChanged(
                remoteParticipant: RemoteParticipant,
                remoteVideoTrackPublication: RemoteVideoTrackPublication,
                trackPriority: TrackPriority
            ) {
                super.onVideoTrackPublishPriorityChanged(remoteParticipant, remoteVideoTrackPublication, trackPriority)
            }

            override fun onVideoTrackSwitchedOff(
                remoteParticipant: RemoteParticipant, remoteVideoTrack: RemoteVideoTrack
            ) {
                super.onVideoTrackSwitchedOff(remoteParticipant, remoteVideoTrack)
            }

            override fun onVideoTrackSwitchedOn(
                remoteParticipant: RemoteParticipant, remoteVideoTrack: RemoteVideoTrack
            ) {
                super.onVideoTrackSwitchedOn(remoteParticipant, remoteVideoTrack)
            }
        }
    }

    /**
     * Schedules a check 30 000 ms later: if no remote participant is connected by then, the
     * missed-call notification is shown. The call itself is not ended here; startCallTimeOut does
     * that.
     */
    private fun miscalledTimeOut() {
        Log.i(TAG, "miscalledTimeOut()")
        val callBack = {
            if (!participatConnected) {
                Log.i(TAG, "miscalledTimeOut...!!!")
                showMissedCallNotification(videoRoomData)
            }
        }
        callBackList + callBack
        handler.postDelayed({ callBack() }, 30 * 1000L)
    }

    /**
     * Starts repeating vibration and the looping default ringtone for an incoming call. Both keep
     * going until stopPlayer runs, which happens on answer, on screen off, when remote video
     * arrives and on teardown. API 26 and later need a VibrationEffect, so the older overload with
     * the same pattern and repeat index 0 is used only below that level.
     */
    private fun playRing() {
        try {
            Log.i(TAG, "playRing()")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mVibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
            } else {
                mVibrator?.vibrate(pattern, 0)
            }
            mRingtone?.play()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Turning the screen off silences the ringing through MyBroadCastReceiver; screen-on is
     * registered as well but is ignored by the receiver.
     */
    private fun registerScreenOnOfReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF)
        intentFilter.addAction(Intent.ACTION_SCREEN_ON)
        myBroadCastReceiver = MyBroadCastReceiver()
        registerReceiver(myBroadCastReceiver, intentFilter)
    }

    /**
     * Acts only for the participant whose video was taken over in addRemoteParticipant, and
     * remoteParticipantIdentity is set only when that participant's first video track was already
     * subscribed. In that case it clears participatConnected and announces that the video is gone
     * if the track is still subscribed.
     */
    private fun removeParticipant(remoteParticipant: RemoteParticipant) {
        Log.i(TAG, "removeParticipant()")
        if (remoteParticipant.identity != remoteParticipantIdentity) {
            return
        }
        participatConnected = false
        if (remoteParticipant.remoteVideoTracks.size > 0) {
            if (remoteParticipant.remoteVideoTracks[0].isTrackSubscribed) {
                sendBroadcast(Intent("com.syntagi.ACTION_VIDEO_TRACK_UN_SUBSCRIBED"))
            }
        }
    }

    /**
     * Room callbacks that move the call through its states: a failure or a disconnect ends the
     * service, connect starts caller-side ringback and picks up participants already present, and
     * a real participant leaving closes the room.
     */
    private fun roomListener(): Room.Listener {
        return object : Room.Listener {

            override fun onConnectFailure(room: Room, twilioException: TwilioException) {
                Log.i(TAG, twilioException.message!!)
                showToast(twilioException.message.toString())
                stringBuilder.append("onConnectFailure(): " + twilioException.message).append("\n")
                stringBuilder.append("onConnectFailureTime: " + (System.currentTimeMillis() - recordTime)).append("\n")
                connected = false
                // A failed connect goes through the same teardown as a user hang-up, including the
                // end-call worker.
                endCallClicked()
            }

            /**
             * Keeps the local participant so later createLocalTracks calls can republish, and
             * publishes the camera track if it exists.
             */
            override fun onConnected(room: Room) {
                Log.i(TAG, "onConnected()")
                Log.i(TAG, "connectTime: "+ (System.currentTimeMillis() - recordTime))
                stringBuilder.append("room onConnected(): " + room.sid).append("\n")
                stringBuilder.append("connectTime: " + (System.currentTimeMillis() - recordTime)).append("\n")
                connected = true
                localParticipant = room.localParticipant
                if (localVideoTrack != null) {
                    localParticipant?.publishTrack(localVideoTrack!!)
                }
                // Only the calling side plays the looping ringback tone and starts the call
                // timeout. The timeout compares against initTime from ACTION_START_CALL, so a 5 s
                // connect followed by no answer ends the call at about 35 s after dialing.
                if (videoRoomData?.makeCall == true) {
                    startCallTimeOut()
                    TwillioWorker.startWorker(
                        applicationContext, "OnRoomConnected", videoRoomData?.roomId!!
                    )
                    try {
                        mediaPlayer?.isLooping = true
                        mediaPlayer?.start()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // Only the first non-bot participant already in the room is added; later arrivals
                // come through onParticipantConnected.
                for (remoteParticipant in room.remoteParticipants) {
                    stringBuilder.append("remoteParticipant: " + remoteParticipant.identity).append("\n")
                    if (remoteParticipant.identity == "recording-bot") continue
                    addRemoteParticipant(remoteParticipant)
                    break
                }
                sendBroadcast(Intent("com.syntagi.ACTION_VIDEO_CALL_CONNECT"))
            }

            /**
             * Resets connection state and mRoom so a later call can connect again, tells the UI,
             * and stops the service. This runs after every disconnect, whether requested locally
             * or caused by an error.
             */
            override fun onDisconnected(room: Room, twilioException: TwilioException?) {
                Log.i(TAG, "onDisconnected()")
                stringBuilder.append("onDisconnected(): "+ twilioException?.message ).append("\n")
                localParticipant = null
                twilioException?.let {
                    showToast(it.message.toString())
                }
                connected = false
                participatConnected = false
                mRoom = null
                sendBroadcast(Intent("com.syntagi.ACTION_VIDEO_CALL_DISCONNECT"));
                stopTwillioService()

            }

            override fun onParticipantConnected(room: Room, remoteParticipant: RemoteParticipant) {
                Log.i(TAG, "onParticipantConnected(): "+ remoteParticipant.identity )
                Log.i(TAG, "onParticipantConnected: "+ (System.currentTimeMillis() - recordTime))
                stringBuilder.append("onParticipantConnected(): " + remoteParticipant.identity)
                    .append("\n")
                stringBuilder.append("onParticipantConnectedTime: "+ (System.currentTimeMillis() - recordTime) ).append("\n")
                if (remoteParticipant.identity == "recording-bot") {
                    return
                }
                // The other side joining ends local ringing or ringback before their tracks are
                // wired up.
                stopPlayer()
                addRemoteParticipant(remoteParticipant)
            }

            override fun onParticipantDisconnected(
                room: Room, remoteParticipant: RemoteParticipant
            ) {
                stringBuilder.append("onParticipantDisconnected(): " + remoteParticipant.identity).append("\n")
                Log.i(TAG, "onParticipantDisconnected()")
                if (remoteParticipant.identity == "recording-bot") {
                    return
                }
                // When the real peer leaves, the call ends here too: disconnecting leads to
                // onDisconnected, which stops the service.
                removeParticipant(remoteParticipant)
                room.disconnect()
                sendBroadcast(Intent("com.syntagi.ACTION_ON_PARTICIPANT_DISCONNECTED"))
            }

            override fun onRecordingStarted(room: Room) {
                /*
                 * Indicates when media shared to a Room is being recorded.
                 */
                stringBuilder.append("onRecordingStarted(): " + room.sid).append("\n")
            }

            override fun onRecordingStopped(room: Room) {
                /*
                 * Indicates when media shared to a Room is no longer being recorded.
                 */
                stringBuilder.append("onRecordingStopped(): " + room.sid).append("\n")
            }

            override fun onReconnected(room: Room) {
                Log.i(TAG, "onReconnected()")
                stringBuilder.append("onReconnecting(): " + room.sid)
                    .append("\n")
            }

            override fun onReconnecting(room: Room, twilioException: TwilioException) {
                Log.i(TAG, "onReconnecting()")
                stringBuilder.append("onReconnecting(): " + twilioException.message).append("\n")
                showToast("slow internet!")
            }

            override fun onDominantSpeakerChanged(room: Room, remoteParticipant: RemoteParticipant?) {
                super.onDominantSpeakerChanged(room, remoteParticipant)
            }

            override fun onParticipantReconnected(room: Room, remoteParticipant: RemoteParticipant) {
                super.onParticipantReconnected(room, remoteParticipant)
            }

            override fun onParticipantReconnecting(room: Room, remoteParticipant: RemoteParticipant) {
                super.onParticipantReconnecting(room, remoteParticipant)
            }
        }
    }

    /**
     * Identity of the participant whose video is shown; removeParticipant compares against it so
     * that only that participant's departure clears the connected state.
     */
    private var remoteParticipantIdentity: String? = null

    /**
     * Wires up a remote participant. It switches the notification to an "On going Call" one with a
     * running chronometer on the outgoing channel, takes over the first video track if it is
     * already subscribed, and attaches mediaListener so tracks that arrive later are handled in
     * onVideoTrackSubscribed.
     */
    private fun addRemoteParticipant(remoteParticipant: RemoteParticipant) {
        Log.i(TAG, "addRemoteParticipant()")
        currentTime = SystemClock.elapsedRealtime()
        if (videoRoomData != null) {
            showNotification(true, videoRoomData!!.userName, "On going Call", this, true, NOTIFICATION_CHANNAL_OUTGOING)
        }
        // A participant who was in the room before we connected may already have a subscribed
        // track, and in that case no subscribe callback follows for it.
        if (remoteParticipant.remoteVideoTracks.size > 0) {
            val remoteVideoTrackPublication = remoteParticipant.remoteVideoTracks[0]
            if (remoteVideoTrackPublication.isTrackSubscribed) {
                remoteParticipantIdentity = remoteParticipant.identity
                remoteVideoTrack = remoteVideoTrackPublication.remoteVideoTrack
                sendBroadcast(Intent("com.syntagi.ACTION_VIDEO_TRACK_SUBSCRIBED"))
            }
        }
        remoteParticipant.setListener(mediaListener())
    }

    /**
     * Wall-clock time when the current incoming or outgoing call began; startCallTimeOut measures
     * its 30 s against it.
     */
    private var initTime: Long = 0
    /**
     * Sets up everything the call needs before any command arrives: debug logging for every SDK
     * module, WebRTC audio processing, speakerphone, vibrator, a looping default ringtone and the
     * ringback player, plus the screen-off receiver.
     */
    override fun onCreate() {
        super.onCreate()
        stringBuilder.clear()
        stringBuilder.append("Service Started..!").append(" time: ").append(
            Calendar.getInstance().time.toString()
        ).append("\n")
        Video.setLogLevel(LogLevel.DEBUG)
        Video.setModuleLogLevel(LogModule.CORE, LogLevel.DEBUG)
        Video.setModuleLogLevel(LogModule.PLATFORM, LogLevel.DEBUG)
        Video.setModuleLogLevel(LogModule.SIGNALING, LogLevel.DEBUG)
        Video.setModuleLogLevel(LogModule.WEBRTC, LogLevel.DEBUG)
        // getDeviceName on that phone gives "Google Pixel 3 XL": the model "Pixel 3 XL" does not
        // start with "google", so the capitalised manufacturer is prepended. That matches the
        // constant, and only there is WebRTC echo cancellation left off.
        val GOOGLE_PIXEL_3XL = "Google Pixel 3 XL".lowercase(Locale.ROOT)
        if (GOOGLE_PIXEL_3XL != getDeviceName()?.lowercase(Locale.ROOT)) {
            WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true)
        }
        WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true)
        WebRtcAudioUtils.setWebRtcBasedAutomaticGainControl(true)
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager?

        //Set Speaker on at beginning of call
        audioManager?.isSpeakerphoneOn = true;

        mVibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        val ringtoneUri =
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        mRingtone =
            RingtoneManager.getRingtone(applicationContext, ringtoneUri)
        // Ringtone.setLooping exists only from API 28, so on older versions the ringtone plays
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) mRingtone?.isLooping = true
        mediaPlayer = MediaPlayer.create(this, galbeza.framework.R.raw.ringback_tone)
        registerScreenOnOfReceiver()
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Dispatches on the intent action. Every path returns START_NOT_STICKY, so if the system kills
     * the service it is not restarted with a null intent. Intents without an action do nothing.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand()")
        if (intent?.action != null) {
            stringBuilder.append("onStartCommand: ${intent?.action}")
                .append(" time: ")
                .append(
                    Calendar.getInstance().time.toString()
                ).append("\n")
            when (intent.action) {
                // Incoming call: ignored if a call is already connected. Otherwise it stores the
                // room data, uploads the log so far, starts ringing, shows the high-importance
                // notification with Answer and Decline, and starts both 30 s timers.
                ACTION_RECEIVE_CALL_NOTIFICATION -> {
                    initTime = System.currentTimeMillis()
                    if (!connected) {
                        val extras = intent.extras
                        if (extras != null) {
                            videoRoomData = (extras.getSerializable("videoRoomData") as VideoRoomData)
                            Preferences.saveData("referenceId", videoRoomData?.appointmentId)
                        }
                        Preferences.saveData("upload_logs", stringBuilder.append("videoRoomData: $videoRoomData").append("\n").toString())
                        TwillioWorker.startWorker(this, ACTION_UPLOAD_LOGS);
                        playRing()
                        // This showNotification call is where startForeground is reached after
                        // startService used startForegroundService for an incoming call.
                        showNotification(false,videoRoomData?.userName!!,"Incoming video call", this, false, NOTIFICATION_CHANNAL_INCOMING)
                        miscalledTimeOut()
                        startCallTimeOut()
                    }
                    // the timers started above must keep running
                    return START_NOT_STICKY
                }
                // Answering both joins the room and silences ringing; execution then falls through
                // to stopTimers, which cancels the missed-call and timeout checks.
                ACTION_CALL_RECEIVED_CLICKED -> {
                    connectToRoom()
                    stopPlayer()
                }
                ACTION_CALL_END_CLICKED -> {
                    endCallClicked()
                }
                // A push saying the caller hung up counts as a missed call only when the call
                // never connected; either way the local side tears down.
                ACTION_CALL_END_PUSH_NOTIFICATION -> {
                    if (!connected) {
                        videoRoomData?.let {
                            showMissedCallNotification(videoRoomData)
                        }
                    }
                    endCallClicked()
                }
                // Outgoing call: the data is replaced only when the extras actually contain it, so
                // a restart without extras keeps the current call. Tracks are created and the room
                // joined only when permissions are granted and no call is connected.
                ACTION_START_CALL -> {
                    initTime = System.currentTimeMillis()
                    val extras = intent.extras
                    if (extras != null) {
                        if (extras.getSerializable("videoRoomData") != null) {
                            videoRoomData = (extras.getSerializable("videoRoomData") as VideoRoomData)
                            Preferences.saveData(
                                "referenceId", videoRoomData?.appointmentId
                            )
                        }
                    }
                    if (!connected) {
                        if (initLocalTracks(this)) {
                            connectToRoom()
                        }
                    }
                    showNotification(false,videoRoomData?.userName!!,"Dialing...", this, true, NOTIFICATION_CHANNAL_OUTGOING)
                    return START_NOT_STICKY
                }
                ACTION_CONNECT_ROOM -> {
                    // Drops the connect request while a room already exists or is connecting,
                    // which absorbs the extra request that initLocalTracks can send.
                    if (connected || mRoom != null) return START_NOT_STICKY
                    connectToRoom()
                    return START_NOT_STICKY
                }
                else -> return START_NOT_STICKY
            }
            // Reached only by the three branches that do not return: answer, end-click and
            // end-push.
            stopTimers()
        }
        return START_NOT_STICKY
    }

    /**
     * Schedules a check 30 000 ms later that hangs up if no participant has connected and more
     * than 30 s have passed since initTime. onConnected calls it a second time for the caller, so
     * two checks can be pending at once.
     */
    private fun startCallTimeOut() {
        Log.i(TAG, "startCallTimeOut()")
        val callBack = {
            if (!participatConnected && (System.currentTimeMillis() - initTime) > 30 * 1000) {
                Log.i(TAG, "startCallTimeOut...!!!")
                endCallClicked()
            }
        }
        callBackList + callBack
        handler.postDelayed({ callBack() }, 30 * 1000L)
    }

    private fun stopTimers() {
        Log.i(TAG, "stopTimers()")
        // A null token removes every pending callback and message on this handler, covering both
        // the missed-call and the timeout checks.
        handler.removeCallbacksAndMessages(null)
        callBackList.clear()
    }

    /**
     * Releases the ringback player, cancels timers and unregisters the screen receiver. running is
     * cleared so the next four-argument startService uses startForegroundService again, and the
     * full log buffer is saved and handed to the worker for upload.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.i(TAG, "onDestroy()")
        stopPlayer()
        mediaPlayer?.release()
        stopTimers()
        if (myBroadCastReceiver != null) unregisterReceiver(myBroadCastReceiver)
        running = false
        Preferences.saveData("upload_logs", stringBuilder.toString())
        TwillioWorker.startWorker(this, ACTION_UPLOAD_LOGS);

    }

    private var mediaPlayer: MediaPlayer? = null
    /**
     * Silences everything that signals a call: vibration, ringtone and the ringback player. Each
     * part sits in its own try, so a failure stopping the ringtone does not keep the ringback
     * player from stopping. The media player is released after stopping, so it cannot be started
     * again in this service instance.
     */
    private fun stopPlayer() {
        Log.i(TAG, "stopPlayer()")
        try {
            mVibrator?.cancel()
            if (mRingtone?.isPlaying!!) mRingtone?.stop()
        } catch (e: Exception) {
        }
        try {
            if (mediaPlayer?.isPlaying!!) {
                mediaPlayer?.stop()
                mediaPlayer?.release()
            }
        } catch (e: Exception) {
        }
    }

    private var mRoom: Room? = null
    private var mVibrator: Vibrator? = null
    private var roomCreating = false
    private var recordTime: Long = 0
    /**
     * Resets every companion field to its starting value so the next call does not inherit tracks,
     * room data or flags from this one, then stops the service. It is reached from endCallClicked
     * and onDisconnected, so it can run twice for one call.
     */
    fun stopTwillioService() {
        stringBuilder.append("stopTwillioService()...!").append("\n")
        Log.i(TAG, "stopTwillioService()")
        connected = false
        participatConnected = false
        localParticipant = null
        videoRoomData = null
        localAudioTrack?.enable(false)
        localParticipant?.unpublishTrack(localVideoTrack!!)
        localAudioTrack?.release()
        localAudioTrack = null
        localVideoTrack?.release()
        localVideoTrack = null
        remoteVideoTrack = null
        isPIPMode = false
        enableVideo = true
        enableAudio = true
        stopPlayer()
        stopSelf()
        running = false
        roomCreating = false

    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Inner class so onReceive can call the service's stopPlayer directly; only the screen-off
     * broadcast has an effect.
     */
    inner class MyBroadCastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action =
                intent.action

            if (Intent.ACTION_SCREEN_OFF == action) {
                stopPlayer()
            }
        }
    }

    /**
     * Builds a readable device name. The manufacturer is prepended only when the model does not
     * already start with it, ignoring case: manufacturer "samsung" and model "SM-G991B" give
     * "Samsung SM-G991B".
     */
    fun getDeviceName(): String? {
        val manufacturer: String = Build.MANUFACTURER
        val model: String = Build.MODEL
        return if (model.lowercase(Locale.getDefault()).startsWith(manufacturer.lowercase(Locale.getDefault()))) {
            capitalize(model)
        } else {
            capitalize(manufacturer) + " " + model
        }
    }

    /**
     * Channels exist only from API 26. Incoming calls get high importance so they can show as
     * heads-up, while outgoing and ongoing calls use default importance. Once a channel exists,
     * calling this again does not change its importance.
     */
    fun createChannel(channelId: String, outgoing: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                val importance = if (!outgoing) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT;
                val channel = NotificationChannel(
                    channelId, "Syntagi Notification", importance
                )
                channel.description = "Call Notifications"
                channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                val notificationManager = getSystemService(
                    NotificationManager::class.java
                )
                Objects.requireNonNull(notificationManager).createNotificationChannel(channel)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Builds the call notification and makes it the service's foreground notification. Tapping it
     * or its full-screen intent opens VideoCallActivity in a fresh task with the current room
     * data. Outgoing or ongoing calls get only Decline and can show a chronometer, while incoming
     * calls get Decline and Answer plus a full-screen intent with high priority.
     */
    private fun showNotification(
        timerShow: Boolean,
        title: String,
        message: String,
        context: Context,
        outgoingCall: Boolean,
        notificationTypeChannel: String,
    ) {
        Log.d(TAG, "showNotification")
        try {
            val intent = Intent(context, VideoCallActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            val bundle = Bundle()
            bundle.putSerializable("VIDEO_ROOM_DATA", videoRoomData)
            intent.putExtras(bundle)
            val intentDeclineCall = finishCallPendingIntent(NOTIF_ID, context)
            val intentReceiveCall = receiveCallPendingIntent(NOTIF_ID, context)
            val fullScreenPendingIntent = PendingIntent.getActivity(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            createChannel(notificationTypeChannel, outgoingCall)

            // The notification's sound URI points to a bundled asset, while the ringing itself
            // comes from playRing.
            val audioUri = Uri.parse("file:///android_asset/no-sound.mp3")
            val builder =
                NotificationCompat.Builder(this, notificationTypeChannel).setContentTitle(title)
                    .setContentText(message).setSmallIcon(galbeza.framework.R.drawable.app_icon_small)
                    .setPriority(NotificationCompat.PRIORITY_MAX).setCategory(Notification.CATEGORY_CALL)
                    .setAutoCancel(true).setSound(audioUri)

            if (outgoingCall) {
                builder.addAction(0, "Decline", intentDeclineCall);
                builder.setUsesChronometer(timerShow)
                builder.setContentTitle(title)
                builder.setContentText(message)
                builder.setOngoing(false);
                builder.setFullScreenIntent(fullScreenPendingIntent, false);

            } else {
                builder.addAction(0, "Decline", intentDeclineCall).addAction(
                    0, "Answer", intentReceiveCall
                );
                builder.setFullScreenIntent(fullScreenPendingIntent, true);
            }

            val notification = builder.build()
            // This assignment replaces the flags the builder produced instead of adding to them,
            // so the notification cannot be swiped away and is marked ongoing.
            notification.flags = Notification.FLAG_NO_CLEAR or Notification.FLAG_INSISTENT or Notification.FLAG_ONGOING_EVENT

            // Reusing NOTIF_ID replaces the current call notification, so moving from dialing or
            // incoming to ongoing updates a single notification.
            startForeground(NOTIF_ID, notification);

        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

}
