/*
 * Stand-in for the Twilio Video Android SDK's track priorities (a type the listeners name).
 */
package com.twilio.video;

public enum TrackPriority {
}
