package galbeza.framework.twillio;

import java.io.Serializable;

/**
 * The room of one call and the other party shown on the call screen. It travels in intents and,
 * as JSON, to the server.
 */
public class VideoRoomData implements Serializable {
    public String roomId;
    public String token;
    public String appointmentId;
    public String userName;
    public String userImage;
    public String salutation;
    public Integer userRole;
    public boolean makeCall;
}
