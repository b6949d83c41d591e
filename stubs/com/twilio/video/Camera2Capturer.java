/*
 * Stand-in for the Twilio Video Android SDK's Camera2 capturer. There is no camera here: it only
 * keeps which camera it captures from.
 */
package com.twilio.video;

import android.content.Context;

import tvi.webrtc.VideoCapturer;

public class Camera2Capturer implements VideoCapturer {
    private String cameraId;

    public Camera2Capturer(Context context, String cameraId) {
        this.cameraId = cameraId;
    }

    public void switchCamera(String newCameraId) {
        cameraId = newCameraId;
    }
}
