/*
 * Stand-in for the Twilio Video Android SDK's video track: it renders into its sinks (video
 * views). Each sink gets a frame later on the main looper, never inside addSink, while the track
 * is enabled.
 */
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public abstract class VideoTrack {
    private final List<VideoView> sinks = new ArrayList<>();
    boolean enabled;

    VideoTrack(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void addSink(VideoView sink) {
        if (sinks.contains(sink)) {
            return;
        }
        sinks.add(sink);
        Video.post(() -> {
            if (enabled && sinks.contains(sink)) {
                sink.renderFrame();
            }
        });
    }

    public void removeSink(VideoView sink) {
        sinks.remove(sink);
    }

    /** A copy, so a caller may remove sinks while it walks the list. */
    public List<VideoView> getSinks() {
        return new ArrayList<>(sinks);
    }

    void release() {
        enabled = false;
        sinks.clear();
    }
}
