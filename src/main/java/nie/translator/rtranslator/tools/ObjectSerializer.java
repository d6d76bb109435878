/*
 * Turns a Serializable object into a string by Java serialization, writing each byte as two
 * letters from 'a' to 'p', and turns such a string back into an object; null and the empty string
 * map to each other.
 */
package nie.translator.rtranslator.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectSerializer {

    public static String serialize(Serializable obj) throws IOException {
        if (obj == null) {
            return "";
        }
        ByteArrayOutputStream serialObj = new ByteArrayOutputStream();
        ObjectOutputStream objStream = new ObjectOutputStream(serialObj);
        objStream.writeObject(obj);
        objStream.close();
        return encodeBytes(serialObj.toByteArray());
    }

    public static Object deserialize(String str) throws IOException {
        if (str == null || str.length() == 0) {
            return null;
        } else {
            try {
                ByteArrayInputStream serialObj = new ByteArrayInputStream(decodeBytes(str));
                ObjectInputStream objStream = new ObjectInputStream(serialObj);
                return objStream.readObject();
            } catch (Exception e) {
                // Any failure, such as an odd-length string or a class that cannot be read, also
                // yields null, the same as empty input.
                e.printStackTrace();
                return null;
            }
        }
    }

    public static String encodeBytes(byte[] bytes) {
        StringBuffer strBuf = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // High nibble first, masked after the sign-extending shift, so byte 0x3C gives "dm"
            // and byte -1 gives "pp".
            strBuf.append((char) (((bytes[i] >> 4) & 0xF) + 'a'));
            strBuf.append((char) (((bytes[i]) & 0xF) + 'a'));
        }
        return strBuf.toString();
    }

    public static byte[] decodeBytes(String str) {
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < str.length(); i += 2) {
            char c = str.charAt(i);
            // The high nibble lands in bits 4 to 7, and the byte cast and addition wrap, so "pp"
            // gives 0xF0 plus 15, which is -1.
            bytes[i / 2] = (byte) ((c - 'a') << 4);
            c = str.charAt(i + 1);
            bytes[i / 2] += (c - 'a');
        }
        return bytes;
    }

}
