/*
 * Stand-in for the video SDK's tvi.webrtc.voiceengine.WebRtcAudioUtils: which audio effects are
 * done in software. No audio is processed here; the choices are only kept.
 */
package tvi.webrtc.voiceengine;

public class WebRtcAudioUtils {
    private static boolean acousticEchoCanceler;
    private static boolean noiseSuppressor;
    private static boolean automaticGainControl;

    public static void setWebRtcBasedAcousticEchoCanceler(boolean enable) {
        acousticEchoCanceler = enable;
    }

    public static void setWebRtcBasedNoiseSuppressor(boolean enable) {
        noiseSuppressor = enable;
    }

    public static void setWebRtcBasedAutomaticGainControl(boolean enable) {
        automaticGainControl = enable;
    }
}
