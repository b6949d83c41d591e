/*
 * Stand-in for the Twilio Video Android SDK's errors, with their message.
 */
package com.twilio.video;

public class TwilioException extends Exception {
    public TwilioException(String message) {
        super(message);
    }
}
