/*
 * Stand-in for the Twilio Video Android SDK's local participant: this party in its room, with the
 * video tracks it publishes.
 */
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public class LocalParticipant {
    final Room room;
    final String identity;
    final List<LocalVideoTrack> videoTracks;

    LocalParticipant(Room room, String identity, List<LocalVideoTrack> videoTracks) {
        this.room = room;
        this.identity = identity;
        this.videoTracks = new ArrayList<>(videoTracks);
    }

    /** False when the track is published already. */
    public boolean publishTrack(LocalVideoTrack localVideoTrack) {
        if (videoTracks.contains(localVideoTrack)) {
            return false;
        }
        videoTracks.add(localVideoTrack);
        room.published(localVideoTrack);
        return true;
    }

    public boolean unpublishTrack(LocalVideoTrack localVideoTrack) {
        if (!videoTracks.remove(localVideoTrack)) {
            return false;
        }
        room.unpublished(localVideoTrack);
        return true;
    }
}
