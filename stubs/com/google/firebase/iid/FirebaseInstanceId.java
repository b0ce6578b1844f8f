package com.google.firebase.iid;

/**
 * Stand-in for Firebase's FirebaseInstanceId (the token comes from Google's servers): there is no
 * token until one is set, as before registration.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private volatile String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }

    /** Registration's result: the token that getToken returns from now on. */
    public void setToken(String token) {
        this.token = token;
    }
}
