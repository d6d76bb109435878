package nie.translator.rtranslator.voice_translation._conversation_mode.communication.recent_peer;

/**
 * A peer connected before: its device ID, display name and image.
 */
public class RecentPeer {
    public final String deviceId;

    public final String uniqueName;

    public final byte[] userImage;

    public RecentPeer(String deviceId, String uniqueName, byte[] userImage) {
        this.deviceId = deviceId;
        this.uniqueName = uniqueName;
        this.userImage = userImage;
    }
}
