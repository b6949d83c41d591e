package com.syntagitwillio.models;

import android.content.Context;

import com.twilio.video.Camera2Capturer;

import java.util.EnumMap;
import java.util.Map;

import tvi.webrtc.Camera2Enumerator;
import tvi.webrtc.VideoCapturer;

/**
 * The capturer handed to LocalVideoTrack.create: the video SDK's camera capturer on the front or
 * the back camera, whose ids come from Camera2Enumerator.
 */
public class CameraCapturerCompat implements VideoCapturer {
    public enum Source {
        FRONT_CAMERA,
        BACK_CAMERA
    }

    private final Map<Source, String> cameraIds = new EnumMap<>(Source.class);
    private final Camera2Capturer camera2Capturer;
    private Source cameraSource;

    public CameraCapturerCompat(Context context, Source source) {
        Camera2Enumerator camera2Enumerator = new Camera2Enumerator(context);
        for (String deviceName : camera2Enumerator.getDeviceNames()) {
            if (camera2Enumerator.isFrontFacing(deviceName)) {
                cameraIds.putIfAbsent(Source.FRONT_CAMERA, deviceName);
            } else if (camera2Enumerator.isBackFacing(deviceName)) {
                cameraIds.putIfAbsent(Source.BACK_CAMERA, deviceName);
            }
        }
        cameraSource = source;
        camera2Capturer = new Camera2Capturer(context, cameraIds.get(source));
    }

    public Source getCameraSource() {
        return cameraSource;
    }

    /**
     * Moves to the other camera; a device with only one camera stays on it.
     */
    public void switchCamera() {
        Source other = cameraSource == Source.FRONT_CAMERA ? Source.BACK_CAMERA : Source.FRONT_CAMERA;
        String otherId = cameraIds.get(other);
        if (otherId != null) {
            camera2Capturer.switchCamera(otherId);
            cameraSource = other;
        }
    }
}
