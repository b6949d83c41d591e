/*
 * Stand-in for the video SDK's tvi.webrtc.RendererCommon: the events a video view reports.
 */
package tvi.webrtc;

public class RendererCommon {
    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }
}
