/*
 * SHA-256 of a text's UTF-8 bytes, as lower-case hex.
 */
package crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hasher {

    public static String hash(String text) {
        try {
            // Java platforms must provide SHA-256, so the catch only turns the checked exception
            // into an unchecked one.
            return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // For a byte argument, %02x prints its unsigned value in two digits: -1 becomes "ff"
            // and 10 becomes "0a". A 32-byte digest therefore gives 64 characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
