/*
 * Stand-in for the Twilio Video Android SDK's remote data track. The stand-in rooms carry video only.
 */
package com.twilio.video;

public class RemoteDataTrack {
}
