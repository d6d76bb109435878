/*
 * Round-trips a list holding non-ASCII strings through the text serializer, and pins its letter
 * encoding and its null and empty cases.
 */
package nie.translator.rtranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import nie.translator.rtranslator.tools.ObjectSerializer;

public class ObjectSerializerTest {
    @Test
    public void roundTripsAnObjectThroughLetters() throws Exception {
        ArrayList<String> list = new ArrayList<>(Arrays.asList("a", "ü", "中"));
        String text = ObjectSerializer.serialize(list);
        // Every character of the text must be one of the sixteen letters a to p. The byte 0x3C
        // below shows the scheme: its high half 3 gives d and its low half 12 gives m.
        assertEquals(text.length(), text.replaceAll("[^a-p]", "").length());
        assertEquals(list, ObjectSerializer.deserialize(text));
        assertEquals("dm", ObjectSerializer.encodeBytes(new byte[]{0x3C}));
        // Null serializes to the empty string, and the empty string deserializes back to null.
        assertEquals("", ObjectSerializer.serialize(null));
        assertNull(ObjectSerializer.deserialize(""));
    }
}
