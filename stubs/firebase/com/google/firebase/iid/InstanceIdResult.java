/*
 * Plain stand-in for Firebase's InstanceIdResult (push is Google's service, not rebuilt here).
 */
package com.google.firebase.iid;

public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
