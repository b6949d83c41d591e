/*
 * Host holds one application, one AppServer and at most one live TwillioService and one live
 * VideoCallActivity, and it drives them by hand. Robolectric only records started services and
 * activities. runDue turns each record into a created or restarted component, and it destroys
 * components that stopped themselves or are finishing. settle and elapse move the main looper's
 * clock forward in quarter-second steps and call runDue between steps until nothing moves.
 * TwillioWorker's single thread is kept parked on a latch, so server answers arrive only while
 * runDue drains it.
 */
package galbeza.framework;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import com.twilio.video.ConnectOptions;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.Room;
import com.twilio.video.TwilioException;
import com.twilio.video.Video;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import appserver.AppServer;
import galbeza.framework.twillio.TwillioService;
import galbeza.framework.twillio.VideoCallActivity;
import galbeza.framework.twillio.VideoRoomData;
import galbeza.framework.utility.Preferences;
import galbeza.framework.utility.Util;
import galbeza.framework.worker.TwillioWorker;

/**
 * Plays everything around the module for the example and the tests: the host app (the init
 * call, SPLASH_CLASS, the server address pointing at the server stand-in it starts), Android (a
 * locked device with a front and a back camera, granted permissions, started services and activities
 * handed to TwillioService and VideoCallActivity) and the other party of a call.
 */
public class Host {
    /**
     * This is Robolectric's application for the current test. The module, the screen and Party all
     * run on it.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public final AppServer server = new AppServer();
    /**
     * Null when no service is running. runDue creates it on the first started intent and clears it
     * once the service stops itself.
     */
    public ServiceController<TwillioService> service;
    /**
     * Null when no screen is open. runDue clears it after destroying a finishing activity.
     */
    public ActivityController<VideoCallActivity> screen;
    /**
     * Static because TwillioWorker's executor is static. It holds the latch that the worker thread
     * is currently parked on, if any.
     */
    private static CountDownLatch workerPause;

    public Host() throws IOException {
        // A new process: the service's shared state starts as the class loads it.
        TwillioService.Companion c = TwillioService.Companion;
        c.setRunning(false);
        c.setConnected(false);
        c.setParticipatConnected(false);
        c.setVideoRoomData(null);
        c.setLocalParticipant(null);
        c.setLocalAudioTrack(null);
        c.setLocalVideoTrack(null);
        c.setCameraCapturer(null);
        c.setRemoteVideoTrack(null);
        c.setAudioManager(null);
        c.setMakeCall(true);
        c.setEnableVideo(true);
        c.setEnableAudio(true);
        c.setPIPMode(false);
        // The host app.
        Util.init(app);
        // Must follow Util.init, because Preferences reads Util.appContext.
        Preferences.saveData(TwillioWorker.SERVER_URL, server.url());
        c.setSPLASH_CLASS(new Intent("galbeza.host.SPLASH"));
        // The device.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // Ids 0 and 1 face back and front, so CameraCapturerCompat's enumeration finds one camera
        // of each kind.
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Any media the module plays reports a length of 3000 ms and needs no preparation time.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(3000, 0));
        // Parks the worker thread before test code can queue a request, so no request runs outside
        // runDue.
        drainWorker();
    }

    private void addCamera(String id, int lensFacing) {
        // Only LENS_FACING is set on each camera, which is what the front and back checks in
        // CameraCapturerCompat's enumeration read.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, lensFacing);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera(id, characteristics);
    }

    /**
     * salutation, userImage and userRole are left null.
     */
    public static VideoRoomData roomData(String appointmentId, String roomId, String token, String userName, boolean makeCall) {
        VideoRoomData data = new VideoRoomData();
        data.appointmentId = appointmentId;
        data.roomId = roomId;
        data.token = token;
        data.userName = userName;
        data.makeCall = makeCall;
        return data;
    }

    /**
     * Lets a second pass on the device (time for a room connect), running whatever is due: the
     * worker's requests answered, started services and activities delivered, stopped ones
     * destroyed.
     */
    public void settle() {
        // Four idles of 250 ms make one second of main-looper time. runDue runs before, between
        // and after them, five times in all.
        for (int step = 0; step < 4; step++) {
            runDue();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        runDue();
    }

    /** Lets seconds pass on the device. */
    public void elapse(int seconds) {
        // elapse(3) runs settle three times. That is three seconds of looper time and fifteen
        // runDue passes.
        for (int i = 0; i < seconds; i++) {
            settle();
        }
    }

    private void runDue() {
        // Repeats until a round moves nothing and the looper is idle. If 1000 rounds pass without
        // settling, components keep starting each other, and the test fails.
        for (int round = 0; round < 1000; round++) {
            // Queued worker jobs finish first, so their main-thread posts are already in the
            // looper before it idles.
            drainWorker();
            // idle runs only the tasks that are already due. Moving the clock is settle's job.
            shadowOf(Looper.getMainLooper()).idle();
            boolean moved = false;
            Intent intent;
            // Each recorded start intent goes to the single service instance, in the order it was
            // sent.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                startService(intent);
                moved = true;
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                openScreen(intent);
                moved = true;
            }
            // Robolectric records stopSelf but does not destroy the service. Host destroys it here
            // and clears the field, so the next start creates a new instance.
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
                moved = true;
            }
            // finish only marks the activity. Host plays out the rest of its lifecycle and then
            // drops it.
            if (screen != null && screen.get().isFinishing()) {
                screen.pause().stop().destroy();
                screen = null;
                moved = true;
            }
            // A second drain picks up requests that the components just started have queued.
            drainWorker();
            if (!moved && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
        throw new IllegalStateException("Android did not settle");
    }

    private void startService(Intent intent) {
        // create runs once per service instance. Every start intent, the first one included, then
        // goes through startCommand with flags 0 and start id 1.
        if (service == null) {
            service = Robolectric.buildService(TwillioService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, 1);
    }

    private void openScreen(Intent intent) {
        if (screen == null) {
            // setup takes the activity through create, start, postCreate, resume and visible.
            screen = Robolectric.buildActivity(VideoCallActivity.class, intent).setup();
            // The window manager shows the window, so views such as the chronometer tick.
            screen.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        } else {
            // A start that arrives while the screen is open reaches the same activity through
            // onNewIntent.
            screen.newIntent(intent);
        }
    }

    /**
     * The worker's thread runs only here, so its answers arrive at a known point: it is kept
     * waiting on a latch between two drains.
     */
    private static void drainWorker() {
        try {
            // Kotlin stores the companion's private executor as a static field of TwillioWorker,
            // and reflection reaches it there.
            Field field = TwillioWorker.class.getDeclaredField("executor");
            field.setAccessible(true);
            ExecutorService executor = (ExecutorService) field.get(null);
            // Releases the job parked by the previous drain, if there is one.
            if (workerPause != null) {
                workerPause.countDown();
            }
            // This empty task is queued behind every pending job, so get returns only after all
            // jobs queued before it have run.
            executor.submit(() -> { }).get();
            // A new latch parks the thread again, so requests queued from now on wait for the next
            // drain.
            CountDownLatch pause = new CountDownLatch(1);
            workerPause = pause;
            executor.execute(() -> {
                try {
                    pause.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before the parked job ends.
                    Thread.currentThread().interrupt();
                }
            });
        } catch (Exception e) {
            // A failure in reflection or in a drained job stops the test here, so the worker is
            // never left running unparked.
            throw new IllegalStateException(e);
        }
    }

    /** A tap on a notification action or content intent. */
    public void tap(PendingIntent pendingIntent) throws PendingIntent.CanceledException {
        // send records the intent with Robolectric as a started service or activity, or delivers
        // it as a broadcast. settle then hands any recorded start to Host's components.
        pendingIntent.send();
        settle();
    }

    public Notification foregroundNotification() {
        // Valid only while service is not null. Returns the notification last passed to
        // startForeground.
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    public Notification notification(int id) {
        // Looks up a posted notification by its id, for example a NotificationType code.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /** The other party of a call, joining the room through the video stand-in. */
    public class Party implements Room.Listener {
        /**
         * The other party's video track, created enabled with a null capturer. join sends it into
         * the room.
         */
        public final LocalVideoTrack video = LocalVideoTrack.create(app, true, null);
        public final List<String> events = Collections.synchronizedList(new ArrayList<>());
        public Room room;

        /**
         * The token comes from the AppServer for this identity and room. join settles before
         * returning, so the connect and the module's reaction have been delivered.
         */
        public Party join(String identity, String roomId) {
            room = Video.connect(app, new ConnectOptions.Builder(server.accessToken(identity, roomId))
                    .roomName(roomId).videoTracks(List.of(video)).build(), this);
            settle();
            return this;
        }

        public void leave() {
            room.disconnect();
            settle();
        }

        @Override
        public void onConnected(Room room) {
            events.add("connected");
        }

        @Override
        public void onConnectFailure(Room room, TwilioException twilioException) {
            events.add("failed: " + twilioException.getMessage());
        }

        /**
         * Reconnection and recording events are ignored and never reach the events list.
         */
        @Override
        public void onReconnecting(Room room, TwilioException twilioException) {
        }

        @Override
        public void onReconnected(Room room) {
        }

        @Override
        public void onDisconnected(Room room, TwilioException twilioException) {
            events.add("disconnected");
        }

        @Override
        public void onParticipantConnected(Room room, RemoteParticipant remoteParticipant) {
            events.add("joined: " + remoteParticipant.getIdentity());
        }

        @Override
        public void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant) {
            events.add("left: " + remoteParticipant.getIdentity());
        }

        @Override
        public void onRecordingStarted(Room room) {
        }

        @Override
        public void onRecordingStopped(Room room) {
        }
    }
}
