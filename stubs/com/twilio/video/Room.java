/*
 * Stand-in for the Twilio Video Android SDK's Room. There is no video service here: rooms live in
 * this process, keyed by name, and each Room object is one party's connection to one. A party's
 * identity comes from its access token (the "grants.identity" of the token's payload). Joining,
 * publishing, subscribing and leaving reach the other parties' listeners later, on the main
 * looper, in the order a room gives them; a party already in the room is subscribed to by the
 * time the joining party hears onConnected.
 */
package com.twilio.video;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Room {
    public enum State {
        CONNECTING,
        CONNECTED,
        DISCONNECTED
    }

    private static final Map<String, List<Room>> ROOMS = new HashMap<>();

    private final String name;
    private final Listener listener;
    private final LocalParticipant localParticipant;
    /** The other parties, each as this party sees it. */
    private final Map<Room, RemoteParticipant> remoteParticipants = new LinkedHashMap<>();
    private State state = State.CONNECTING;

    Room(ConnectOptions connectOptions, Listener listener) {
        name = connectOptions.roomName;
        this.listener = listener;
        localParticipant = new LocalParticipant(this, identityOf(connectOptions.accessToken),
                connectOptions.videoTracks);
    }

    public String getSid() {
        return "RM" + name;
    }

    public State getState() {
        return state;
    }

    public LocalParticipant getLocalParticipant() {
        return localParticipant;
    }

    public List<RemoteParticipant> getRemoteParticipants() {
        return new ArrayList<>(remoteParticipants.values());
    }

    public void disconnect() {
        if (state == State.DISCONNECTED) {
            return;
        }
        if (state == State.CONNECTED) {
            List<Room> parties = ROOMS.get(name);
            parties.remove(this);
            if (parties.isEmpty()) {
                ROOMS.remove(name);
            }
            for (Room other : remoteParticipants.keySet()) {
                RemoteParticipant left = other.remoteParticipants.remove(this);
                other.tell(() -> other.listener.onParticipantDisconnected(other, left));
            }
            remoteParticipants.clear();
        }
        state = State.DISCONNECTED;
        Video.post(() -> listener.onDisconnected(this, null));
    }

    void join() {
        if (state != State.CONNECTING) {
            return;
        }
        if (localParticipant.identity == null || name == null || name.isEmpty()) {
            state = State.DISCONNECTED;
            listener.onConnectFailure(this, new TwilioException(localParticipant.identity == null
                    ? "Invalid Access Token" : "Invalid room name"));
            return;
        }
        List<Room> parties = ROOMS.computeIfAbsent(name, key -> new ArrayList<>());
        for (Room other : parties) {
            RemoteParticipant present = new RemoteParticipant(other.localParticipant);
            present.subscribeAll();
            remoteParticipants.put(other, present);
            RemoteParticipant joined = new RemoteParticipant(localParticipant);
            other.remoteParticipants.put(this, joined);
            other.tell(() -> other.listener.onParticipantConnected(other, joined));
            other.tell(joined::subscribeAll);
        }
        parties.add(this);
        state = State.CONNECTED;
        listener.onConnected(this);
    }

    void published(LocalVideoTrack track) {
        for (Room other : remoteParticipants.keySet()) {
            RemoteParticipant seen = other.remoteParticipants.get(this);
            other.tell(() -> seen.published(track));
            other.tell(seen::subscribeAll);
        }
    }

    void unpublished(LocalVideoTrack track) {
        for (Room other : remoteParticipants.keySet()) {
            RemoteParticipant seen = other.remoteParticipants.get(this);
            other.tell(() -> seen.unpublished(track));
        }
    }

    /** Runs an event of this party's later, while it is still in the room. */
    private void tell(Runnable event) {
        Video.post(() -> {
            if (state == State.CONNECTED) {
                event.run();
            }
        });
    }

    private static String identityOf(String accessToken) {
        try {
            String payload = accessToken.split("\\.")[1];
            return new JSONObject(new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8))
                    .getJSONObject("grants").getString("identity");
        } catch (Exception e) {
            return null;
        }
    }

    public interface Listener {
        void onConnected(Room room);

        void onConnectFailure(Room room, TwilioException twilioException);

        void onReconnecting(Room room, TwilioException twilioException);

        void onReconnected(Room room);

        void onDisconnected(Room room, TwilioException twilioException);

        void onParticipantConnected(Room room, RemoteParticipant remoteParticipant);

        void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant);

        void onRecordingStarted(Room room);

        void onRecordingStopped(Room room);

        default void onDominantSpeakerChanged(Room room, RemoteParticipant remoteParticipant) {
        }

        default void onParticipantReconnected(Room room, RemoteParticipant remoteParticipant) {
        }

        default void onParticipantReconnecting(Room room, RemoteParticipant remoteParticipant) {
        }
    }
}
