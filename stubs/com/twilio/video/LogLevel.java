/*
 * Stand-in for the Twilio Video Android SDK's log levels.
 */
package com.twilio.video;

public enum LogLevel {
    DEBUG
}
