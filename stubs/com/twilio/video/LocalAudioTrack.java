/*
 * Stand-in for the Twilio Video Android SDK's local audio track (the microphone). It keeps its
 * enabled state; no sound is captured.
 */
package com.twilio.video;

import android.content.Context;

public class LocalAudioTrack {
    private boolean enabled;
    private boolean released;

    private LocalAudioTrack(boolean enabled) {
        this.enabled = enabled;
    }

    public static LocalAudioTrack create(Context context, boolean enabled) {
        return new LocalAudioTrack(enabled);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void enable(boolean enable) {
        enabled = enable && !released;
    }

    public void release() {
        released = true;
        enabled = false;
    }
}
