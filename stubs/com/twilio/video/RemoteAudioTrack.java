/*
 * Stand-in for the Twilio Video Android SDK's remote audio track. The stand-in rooms carry video only, so none is ever made.
 */
package com.twilio.video;

public class RemoteAudioTrack {
}
