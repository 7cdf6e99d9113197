/*
 * Stand-in for Firebase's instance id result (Firebase needs Google Play services on the device
 * and Google's servers): it carries the push token.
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
