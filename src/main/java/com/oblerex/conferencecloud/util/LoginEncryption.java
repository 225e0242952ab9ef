/*
 * Exposes native login encrypt and decrypt functions from the util_jni library, which is loaded
 * when the class is first initialized.
 */
package com.oblerex.conferencecloud.util;

public class LoginEncryption {
    static{
        System.loadLibrary("util_jni");
    }

    public static native String LoginEncrypt(String login);

    public static native String LoginDecrypt(String crypt);
}
