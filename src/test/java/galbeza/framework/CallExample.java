/*
 * Runs three call scenarios in one test on one Host. After each step it prints the screen, the
 * foreground call notification and the server's counters; it makes no assertions. The scenarios
 * share the Host, so each one starts from whatever the previous one left, and the server's lists
 * keep growing across them. Each step starts the module through TwillioService or
 * VideoCallActivity. It then calls settle or elapse, so that queued worker requests, started
 * services and started activities are delivered before show reads them.
 */
package galbeza.framework;

import android.app.Notification;
import android.view.View;
import android.widget.TextView;

import com.twilio.video.VideoTrack;
import com.twilio.video.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import galbeza.framework.twillio.TwillioService;
import galbeza.framework.twillio.VideoCallActivity;

/**
 * The start: three calls as a host app makes them, on Robolectric, with the server stand-in and
 * a second party in the video stand-in. Run with: mvn -q test -Dtest=CallExample
 */
@RunWith(RobolectricTestRunner.class)
public class CallExample {
    private Host host;

    @Test
    public void calls() throws Exception {
        // Host's constructor resets TwillioService's shared state and reads the Robolectric
        // application, so it has to be built inside the running test.
        host = new Host();
        try {
            outgoingCall();
            incomingCall();
            callWithoutRoom();
        } finally {
            // Stops the server even when a scenario throws.
            host.server.stop();
        }
    }

    private void outgoingCall() {
        System.out.println("== 1. Outgoing call to Dr. Rao, appointment 101, room room-101");
        // Unlike the third scenario, this one passes a room id and a token from the start.
        String token = host.server.accessToken("patient-101", "room-101");
        TwillioService.startService(host.app, TwillioService.ACTION_START_CALL,
                Host.roomData("101", "room-101", token, "Rao", true), true);
        // The screen's start intent is only recorded here. The settle that follows hands it to
        // Host, which builds the activity.
        VideoCallActivity.startActivity(host.app);
        host.settle();
        show("dialing");
        // Party is an inner class of Host, so it is created through host.new. join already settles
        // once before the three seconds pass.
        Host.Party doctor = host.new Party().join("doctor-101", "room-101");
        host.elapse(3);
        show("the doctor joined, 3 s later");
        // settle delivers whatever the click queued, including worker requests and their
        // main-thread results.
        host.screen.get().findViewById(R.id.decline_call_fab).performClick();
        host.settle();
        show("end button pressed");
        // This is the other party's own log of the room, seen from its side.
        System.out.println("doctor's room events: " + doctor.events);
    }

    private void incomingCall() throws Exception {
        System.out.println("== 2. Incoming call from Dr. Iyer, appointment 202, room room-202");
        // The other party joins first, so the room already holds someone when the incoming call
        // arrives.
        Host.Party doctor = host.new Party().join("doctor-202", "room-202");
        TwillioService.startService(host.app, TwillioService.ACTION_RECEIVE_CALL_NOTIFICATION,
                Host.roomData("202", "room-202", host.server.accessToken("patient-202", "room-202"), "Iyer", false), false);
        host.settle();
        // Tapping the full-screen intent plays the system opening it on the locked device that
        // Host set up.
        Notification ringing = host.foregroundNotification();
        host.tap(ringing.fullScreenIntent);
        show("ringing");
        // Index 1 depends on the order in which the service builds the actions. The show call
        // above prints their titles in that order.
        host.tap(ringing.actions[1].actionIntent);
        host.elapse(2);
        show("answered from the notification, 2 s later");
        // leave disconnects and settles, so the module's reaction has been delivered before show
        // prints.
        doctor.leave();
        show("the doctor left");
    }

    private void callWithoutRoom() {
        System.out.println("== 3. Call without a room id, appointment 303");
        // With no room id or token, the room is expected to come from the AppServer. The AppServer
        // records it under appointment 303.
        TwillioService.startService(host.app, TwillioService.ACTION_START_CALL,
                Host.roomData("303", null, null, "Menon", true), true);
        VideoCallActivity.startActivity(host.app);
        host.settle();
        // Read only after settle, because the room request runs on the worker thread, and Host
        // lets that thread run only while it drains.
        String roomId = host.server.roomsByAppointment.get("303");
        show("the server made room " + roomId);
        // The other party can join only once the room name is known.
        host.new Party().join("doctor-303", roomId);
        host.settle();
        show("the doctor joined");
        host.screen.get().findViewById(R.id.decline_call_fab).performClick();
        host.settle();
        show("end button pressed");
    }

    /**
     * Prints a snapshot and never fails. host.screen and host.service are null once Host has
     * destroyed them; those cases print as closed and stopped.
     */
    private void show(String step) {
        System.out.println("-- " + step);
        if (host.screen == null) {
            System.out.println("   screen: closed");
        } else {
            VideoCallActivity screen = host.screen.get();
            System.out.println("   screen: status=" + text(screen, R.id.tv_status)
                    + " caller=" + text(screen, R.id.tv_user_name)
                    + " answer button=" + shown(screen.findViewById(R.id.receive_call_fab))
                    + " chronometer=" + text(screen, R.id.chronometer));
            System.out.println("   video: primary=" + video(screen, R.id.primary_video_view)
                    + " thumbnail=" + video(screen, R.id.thumbnail_video_view)
                    + " overlay=" + video(screen, R.id.thumbnail_video_view_over));
        }
        if (host.service == null) {
            System.out.println("   service: stopped");
        } else {
            Notification notification = host.foregroundNotification();
            List<String> actions = new ArrayList<>();
            // Titles are listed in order, so the index used in incomingCall can be checked against
            // the printout.
            for (Notification.Action action : notification.actions) {
                actions.add(action.title.toString());
            }
            System.out.println("   call notification: \"" + notification.extras.getString(Notification.EXTRA_TITLE)
                    + "\" \"" + notification.extras.getString(Notification.EXTRA_TEXT) + "\" actions=" + actions
                    + " chronometer=" + notification.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        }
        // The counts add up across all three scenarios, because one server serves them all.
        System.out.println("   server: connected rooms=" + host.server.connectedRooms
                + " call ends=" + host.server.callEnds.size() + " log uploads=" + host.server.uploadedLogs.size());
    }

    private static String text(VideoCallActivity screen, int id) {
        TextView view = screen.findViewById(id);
        // isShown is false when the view or any of its ancestors is not visible. A hidden parent
        // therefore also prints as hidden.
        return view.isShown() ? "\"" + view.getText() + "\"" : "hidden";
    }

    private static String shown(View view) {
        // Unlike text, this checks only the view's own visibility flag.
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    private static String video(VideoCallActivity screen, int id) {
        VideoView view = screen.findViewById(id);
        List<String> tracks = new ArrayList<>();
        // One view can hold both tracks, which prints as local+remote. "(hidden)" is added when
        // the view is not shown.
        if (holds(TwillioService.Companion.getLocalVideoTrack(), view)) {
            tracks.add("local");
        }
        if (holds(TwillioService.Companion.getRemoteVideoTrack(), view)) {
            tracks.add("remote");
        }
        return (tracks.isEmpty() ? "none" : String.join("+", tracks)) + (view.isShown() ? "" : "(hidden)");
    }

    private static boolean holds(VideoTrack track, VideoView view) {
        // A track counts as displayed in a view when that view is one of its sinks.
        return track != null && track.getSinks().contains(view);
    }
}
