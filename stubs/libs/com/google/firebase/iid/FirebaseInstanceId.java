// Stand-in for Firebase's FirebaseInstanceId: only the members this app calls; a local token, no push service.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private String token;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = new FirebaseInstanceId();
        return instance;
    }

    /** Made once, then the same on every later call. */
    public synchronized String getToken() {
        if (token == null) token = UUID.randomUUID().toString().replace("-", "");
        return token;
    }
}
