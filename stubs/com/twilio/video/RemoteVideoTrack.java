/*
 * Stand-in for the Twilio Video Android SDK's remote video track: another party's local video
 * track as this party receives it.
 */
package com.twilio.video;

public class RemoteVideoTrack extends VideoTrack {
    RemoteVideoTrack() {
        super(true);
    }
}
