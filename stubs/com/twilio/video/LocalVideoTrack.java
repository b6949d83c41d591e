/*
 * Stand-in for the Twilio Video Android SDK's local video track, captured from a camera capturer.
 */
package com.twilio.video;

import android.content.Context;

import tvi.webrtc.VideoCapturer;

public class LocalVideoTrack extends VideoTrack {
    private LocalVideoTrack(boolean enabled) {
        super(enabled);
    }

    public static LocalVideoTrack create(Context context, boolean enabled, VideoCapturer videoCapturer) {
        return new LocalVideoTrack(enabled);
    }

    public void enable(boolean enable) {
        enabled = enable;
    }

    @Override
    public void release() {
        super.release();
    }
}
