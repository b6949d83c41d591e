/*
 * Stand-in for the Twilio Video Android SDK's network quality levels (a type the listeners name).
 */
package com.twilio.video;

public enum NetworkQualityLevel {
}
