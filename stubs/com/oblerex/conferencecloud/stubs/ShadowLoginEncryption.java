// Stand-in for the native util_jni library's LoginEncryption (a Robolectric shadow).
package com.oblerex.conferencecloud.stubs;

import com.oblerex.conferencecloud.util.LoginEncryption;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Text is turned into UTF-8, each byte mixed with a running key, then written as URL-safe Base64
 * without padding; decoding reverses it. Text that does not decode gives "".
 */
@Implements(LoginEncryption.class)
public class ShadowLoginEncryption {
    private static final int LOGIN_KEY = 0x5b;

    @Implementation
    public static String LoginEncrypt(String login) {
        return encode(login, LOGIN_KEY);
    }

    @Implementation
    public static String LoginDecrypt(String crypt) {
        return decode(crypt, LOGIN_KEY);
    }

    static String encode(String text, int key) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++)
            b[i] ^= (byte) (key + 7 * i);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static String decode(String crypt, int key) {
        byte[] b;
        try {
            b = Base64.getUrlDecoder().decode(crypt);
        } catch (IllegalArgumentException e) {
            return "";
        }
        for (int i = 0; i < b.length; i++)
            b[i] ^= (byte) (key + 7 * i);
        return new String(b, StandardCharsets.UTF_8);
    }
}
