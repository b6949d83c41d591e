/*
 * Stand-in for the Twilio Video Android SDK's remote audio track publication. The stand-in rooms carry video only.
 */
package com.twilio.video;

public class RemoteAudioTrackPublication {
}
