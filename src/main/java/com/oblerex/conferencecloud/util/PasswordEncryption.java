/*
 * Exposes native password encrypt and decrypt functions from the util_jni library, which is loaded
 * when the class is first initialized.
 */
package com.oblerex.conferencecloud.util;

public class PasswordEncryption {
    static{
        System.loadLibrary("util_jni");
    }

    public static native String PasswordEncrypt(String login);

    public static native String PasswordDecrypt(String crypt);
}
