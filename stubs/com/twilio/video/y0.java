/*
 * Stand-in for the Twilio Video Android SDK's y0: the RemoteParticipant.Listener methods that have default bodies, as
 * static methods. The defaults do nothing.
 */
package com.twilio.video;

public class y0 {
    public static void a(RemoteParticipant.Listener listener, RemoteParticipant remoteParticipant,
                         RemoteAudioTrackPublication publication, TrackPriority trackPriority) {
    }

    public static void b(RemoteParticipant.Listener listener, RemoteParticipant remoteParticipant,
                         RemoteDataTrackPublication publication, TrackPriority trackPriority) {
    }

    public static void c(RemoteParticipant.Listener listener, RemoteParticipant remoteParticipant,
                         NetworkQualityLevel networkQualityLevel) {
    }

    public static void d(RemoteParticipant.Listener listener, RemoteParticipant remoteParticipant,
                         RemoteVideoTrackPublication publication, TrackPriority trackPriority) {
    }

    public static void e(RemoteParticipant.Listener listener, RemoteParticipant remoteParticipant,
                         RemoteVideoTrack remoteVideoTrack) {
    }

    public static void f(RemoteParticipant.Listener listener, RemoteParticipant remoteParticipant,
                         RemoteVideoTrack remoteVideoTrack) {
    }
}
