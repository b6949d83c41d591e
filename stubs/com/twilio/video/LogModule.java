/*
 * Stand-in for the Twilio Video Android SDK's log modules.
 */
package com.twilio.video;

public enum LogModule {
    CORE,
    PLATFORM,
    SIGNALING,
    WEBRTC
}
