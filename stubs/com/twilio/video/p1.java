/*
 * Stand-in for the Twilio Video Android SDK's p1: the Room.Listener methods that have default bodies, as static methods.
 * The defaults do nothing.
 */
package com.twilio.video;

public class p1 {
    public static void a(Room.Listener listener, Room room, RemoteParticipant remoteParticipant) {
    }

    public static void b(Room.Listener listener, Room room, RemoteParticipant remoteParticipant) {
    }

    public static void c(Room.Listener listener, Room room, RemoteParticipant remoteParticipant) {
    }
}
