/*
 * Stand-in for the video SDK's tvi.webrtc.Camera2Enumerator: the device's cameras and the way
 * they face, read from the device's CameraManager.
 */
package tvi.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

public class Camera2Enumerator {
    private final CameraManager cameraManager;

    public Camera2Enumerator(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    public String[] getDeviceNames() {
        try {
            return cameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            return new String[0];
        }
    }

    public boolean isFrontFacing(String deviceName) {
        return facing(deviceName, CameraCharacteristics.LENS_FACING_FRONT);
    }

    public boolean isBackFacing(String deviceName) {
        return facing(deviceName, CameraCharacteristics.LENS_FACING_BACK);
    }

    private boolean facing(String deviceName, int lensFacing) {
        try {
            return Integer.valueOf(lensFacing).equals(cameraManager.getCameraCharacteristics(deviceName)
                    .get(CameraCharacteristics.LENS_FACING));
        } catch (CameraAccessException e) {
            return false;
        }
    }
}
