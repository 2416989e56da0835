package com.dalribex.dragbsl;

import android.app.Application;

/**
 * What the screens share: the track's URLs from the track reply, its footer note, the push token
 * and the key of the day. Everything starts as "", which the screens test for.
 */
public class Globals extends Application {
    String lastsinglerace = "";
    String lastrace = "";
    String carlastrace = "";
    String streamingUrl = "";
    String trackingUrl = "";
    String weatherUrl = "";
    String registerAndroidUrl = "";
    String footerNote = "";
    String androidToken = "";
    private String encryptionKey = "";

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(String key) {
        encryptionKey = key;
    }
}
