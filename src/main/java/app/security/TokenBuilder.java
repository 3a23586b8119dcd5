/*
 * Builds a request's one-time token: the HMAC-SHA256, keyed with the transaction's one-time key,
 * of the transaction time, as lower-case hex.
 */
package app.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import crypto.Hasher;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TokenBuilder {

    public static String build(String otpKey, long time) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(otpKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Hasher.hex(mac.doFinal(String.valueOf(time).getBytes(StandardCharsets.UTF_8)));
    }
}
