/*
 * Stand-in for the video SDK's tvi.webrtc.VideoCapturer: what a local video track is captured
 * from. The stand-in's tracks need nothing of it.
 */
package tvi.webrtc;

public interface VideoCapturer {
}
