// Stand-in for the native util_jni library's PasswordEncryption (a Robolectric shadow).
package com.oblerex.conferencecloud.stubs;

import com.oblerex.conferencecloud.util.PasswordEncryption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The same reversible, URL-safe encoding as ShadowLoginEncryption, with its own key. */
@Implements(PasswordEncryption.class)
public class ShadowPasswordEncryption {
    private static final int PASSWORD_KEY = 0x2d;

    @Implementation
    public static String PasswordEncrypt(String login) {
        return ShadowLoginEncryption.encode(login, PASSWORD_KEY);
    }

    @Implementation
    public static String PasswordDecrypt(String crypt) {
        return ShadowLoginEncryption.decode(crypt, PASSWORD_KEY);
    }
}
