/*
 * Stand-in for the Twilio Video Android SDK's remote video track publication: a video track
 * another party published, with the track once this party has subscribed to it.
 */
package com.twilio.video;

public class RemoteVideoTrackPublication {
    final LocalVideoTrack publishedTrack;
    private RemoteVideoTrack remoteVideoTrack;

    RemoteVideoTrackPublication(LocalVideoTrack publishedTrack) {
        this.publishedTrack = publishedTrack;
    }

    public boolean isTrackSubscribed() {
        return remoteVideoTrack != null;
    }

    public RemoteVideoTrack getRemoteVideoTrack() {
        return remoteVideoTrack;
    }

    RemoteVideoTrack subscribe() {
        remoteVideoTrack = new RemoteVideoTrack();
        return remoteVideoTrack;
    }
}
