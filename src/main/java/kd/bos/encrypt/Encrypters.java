/*
 * Decodes setting values marked with the base64 prefix and passes any other value through
 * unchanged, including null.
 */
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Turns values kept encoded in the server settings back into plain text. An encoded value is
 * written as "base64:" followed by the Base64 of its UTF-8 bytes; any other value is plain.
 */
public class Encrypters {
    private static final String PREFIX = "base64:";

    public static String decode(String value) {
        if (value == null || !value.startsWith(PREFIX)) {
            return value;
        }
        // Strips the seven-character prefix, Base64-decodes the rest and reads the bytes as UTF-8;
        // malformed Base64 makes the decoder throw IllegalArgumentException.
        return new String(Base64.getDecoder().decode(value.substring(PREFIX.length())), StandardCharsets.UTF_8);
    }
}
