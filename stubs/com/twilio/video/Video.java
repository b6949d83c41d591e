/*
 * Stand-in for the Twilio Video Android SDK's entry point. There is no video service here: a
 * connect joins a room that lives in this process (see Room) after a signalling round trip of
 * CONNECT_MILLIS, and every event reaches its listener later, on the main looper, as the SDK's do.
 */
package com.twilio.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Video {
    static final long CONNECT_MILLIS = 200;
    private static LogLevel logLevel;

    public static Room connect(Context context, ConnectOptions connectOptions, Room.Listener listener) {
        Room room = new Room(connectOptions, listener);
        new Handler(Looper.getMainLooper()).postDelayed(room::join, CONNECT_MILLIS);
        return room;
    }

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    public static void setModuleLogLevel(LogModule module, LogLevel level) {
        logLevel = level;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
