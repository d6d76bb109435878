package nie.translator.rtranslator.database.entities;

import nie.translator.rtranslator.voice_translation._conversation_mode.communication.recent_peer.RecentPeer;

/*
 * RecentPeerEntity — stored data of a recently connected peer.
 *
 * Keeps the device ID, display name and image for quick reconnection.
 */
public class RecentPeerEntity {

    public String deviceId = "";

    public String uniqueName;

    public byte[] userImage;

    public RecentPeer getRecentPeer() {
        return new RecentPeer(deviceId, uniqueName, userImage);
    }
}
