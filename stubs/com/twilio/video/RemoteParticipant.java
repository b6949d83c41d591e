/*
 * Stand-in for the Twilio Video Android SDK's remote participant: another party in the room as
 * this party sees it, with the video tracks it publishes.
 */
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public class RemoteParticipant {
    private final String identity;
    private final List<RemoteVideoTrackPublication> remoteVideoTracks = new ArrayList<>();
    private Listener listener;

    RemoteParticipant(LocalParticipant participant) {
        identity = participant.identity;
        for (LocalVideoTrack track : participant.videoTracks) {
            remoteVideoTracks.add(new RemoteVideoTrackPublication(track));
        }
    }

    public String getIdentity() {
        return identity;
    }

    public List<RemoteVideoTrackPublication> getRemoteVideoTracks() {
        return new ArrayList<>(remoteVideoTracks);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Subscribes to every publication not subscribed yet, telling the listener of each. */
    void subscribeAll() {
        for (RemoteVideoTrackPublication publication : remoteVideoTracks) {
            if (!publication.isTrackSubscribed()) {
                RemoteVideoTrack track = publication.subscribe();
                if (listener != null) {
                    listener.onVideoTrackSubscribed(this, publication, track);
                }
            }
        }
    }

    void published(LocalVideoTrack track) {
        RemoteVideoTrackPublication publication = new RemoteVideoTrackPublication(track);
        remoteVideoTracks.add(publication);
        if (listener != null) {
            listener.onVideoTrackPublished(this, publication);
        }
    }

    void unpublished(LocalVideoTrack track) {
        for (RemoteVideoTrackPublication publication : new ArrayList<>(remoteVideoTracks)) {
            if (publication.publishedTrack == track) {
                remoteVideoTracks.remove(publication);
                if (listener != null && publication.isTrackSubscribed()) {
                    listener.onVideoTrackUnsubscribed(this, publication, publication.getRemoteVideoTrack());
                }
                if (listener != null) {
                    listener.onVideoTrackUnpublished(this, publication);
                }
            }
        }
    }

    /**
     * Only the video-track published, unpublished, subscribed and unsubscribed callbacks are ever
     * called in this stub. The audio, data, enabled, disabled, subscription-failure, priority,
     * network-quality and switched-on or switched-off callbacks never fire, unlike the Twilio SDK,
     * which delivers them when those events happen.
     */
    public interface Listener {
        void onAudioTrackPublished(RemoteParticipant remoteParticipant,
                                   RemoteAudioTrackPublication remoteAudioTrackPublication);

        void onAudioTrackUnpublished(RemoteParticipant remoteParticipant,
                                     RemoteAudioTrackPublication remoteAudioTrackPublication);

        void onAudioTrackSubscribed(RemoteParticipant remoteParticipant,
                                    RemoteAudioTrackPublication remoteAudioTrackPublication,
                                    RemoteAudioTrack remoteAudioTrack);

        void onAudioTrackSubscriptionFailed(RemoteParticipant remoteParticipant,
                                            RemoteAudioTrackPublication remoteAudioTrackPublication,
                                            TwilioException twilioException);

        void onAudioTrackUnsubscribed(RemoteParticipant remoteParticipant,
                                      RemoteAudioTrackPublication remoteAudioTrackPublication,
                                      RemoteAudioTrack remoteAudioTrack);

        void onVideoTrackPublished(RemoteParticipant remoteParticipant,
                                   RemoteVideoTrackPublication remoteVideoTrackPublication);

        void onVideoTrackUnpublished(RemoteParticipant remoteParticipant,
                                     RemoteVideoTrackPublication remoteVideoTrackPublication);

        void onVideoTrackSubscribed(RemoteParticipant remoteParticipant,
                                    RemoteVideoTrackPublication remoteVideoTrackPublication,
                                    RemoteVideoTrack remoteVideoTrack);

        void onVideoTrackSubscriptionFailed(RemoteParticipant remoteParticipant,
                                            RemoteVideoTrackPublication remoteVideoTrackPublication,
                                            TwilioException twilioException);

        void onVideoTrackUnsubscribed(RemoteParticipant remoteParticipant,
                                      RemoteVideoTrackPublication remoteVideoTrackPublication,
                                      RemoteVideoTrack remoteVideoTrack);

        void onDataTrackPublished(RemoteParticipant remoteParticipant,
                                  RemoteDataTrackPublication remoteDataTrackPublication);

        void onDataTrackUnpublished(RemoteParticipant remoteParticipant,
                                    RemoteDataTrackPublication remoteDataTrackPublication);

        void onDataTrackSubscribed(RemoteParticipant remoteParticipant,
                                   RemoteDataTrackPublication remoteDataTrackPublication,
                                   RemoteDataTrack remoteDataTrack);

        void onDataTrackSubscriptionFailed(RemoteParticipant remoteParticipant,
                                           RemoteDataTrackPublication remoteDataTrackPublication,
                                           TwilioException twilioException);

        void onDataTrackUnsubscribed(RemoteParticipant remoteParticipant,
                                     RemoteDataTrackPublication remoteDataTrackPublication,
                                     RemoteDataTrack remoteDataTrack);

        void onAudioTrackEnabled(RemoteParticipant remoteParticipant,
                                 RemoteAudioTrackPublication remoteAudioTrackPublication);

        void onAudioTrackDisabled(RemoteParticipant remoteParticipant,
                                  RemoteAudioTrackPublication remoteAudioTrackPublication);

        void onVideoTrackEnabled(RemoteParticipant remoteParticipant,
                                 RemoteVideoTrackPublication remoteVideoTrackPublication);

        void onVideoTrackDisabled(RemoteParticipant remoteParticipant,
                                  RemoteVideoTrackPublication remoteVideoTrackPublication);

        default void onAudioTrackPublishPriorityChanged(RemoteParticipant remoteParticipant,
                                                        RemoteAudioTrackPublication remoteAudioTrackPublication,
                                                        TrackPriority trackPriority) {
        }

        default void onDataTrackPublishPriorityChanged(RemoteParticipant remoteParticipant,
                                                       RemoteDataTrackPublication remoteDataTrackPublication,
                                                       TrackPriority trackPriority) {
        }

        default void onNetworkQualityLevelChanged(RemoteParticipant remoteParticipant,
                                                  NetworkQualityLevel networkQualityLevel) {
        }

        default void onVideoTrackPublishPriorityChanged(RemoteParticipant remoteParticipant,
                                                        RemoteVideoTrackPublication remoteVideoTrackPublication,
                                                        TrackPriority trackPriority) {
        }

        default void onVideoTrackSwitchedOff(RemoteParticipant remoteParticipant,
                                             RemoteVideoTrack remoteVideoTrack) {
        }

        default void onVideoTrackSwitchedOn(RemoteParticipant remoteParticipant,
                                            RemoteVideoTrack remoteVideoTrack) {
        }
    }
}
