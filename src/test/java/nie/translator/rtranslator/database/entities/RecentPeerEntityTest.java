/*
 * Checks that a RecentPeerEntity with its fields set gives back a RecentPeer carrying the same
 * device ID, name and image bytes.
 */
package nie.translator.rtranslator.database.entities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import nie.translator.rtranslator.voice_translation._conversation_mode.communication.recent_peer.RecentPeer;

public class RecentPeerEntityTest {
    @Test
    public void givesTheStoredPeer() {
        RecentPeerEntity entity = new RecentPeerEntity();
        entity.deviceId = "device-1";
        entity.uniqueName = "Anna";
        entity.userImage = new byte[]{1, 2};
        RecentPeer peer = entity.getRecentPeer();
        assertEquals("device-1", peer.deviceId);
        assertEquals("Anna", peer.uniqueName);
        // assertArrayEquals compares the arrays element by element, so this check holds whether or
        // not getRecentPeer copies the image bytes.
        assertArrayEquals(new byte[]{1, 2}, peer.userImage);
    }
}
