// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid). The served 20.1.5 runs only after
// FirebaseApp is initialised with a project's app id and API key, which this project does not have.
// getToken gives the push token a test set (setToken) or the run's setting -Dc4p.fcm.token, else null
// (as the real one does without Google Play services). Called members only.
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private static String token;

    public static FirebaseInstanceId getInstance() {
        // Never throws here; the real getInstance fails before FirebaseApp is initialised.
        return instance;
    }

    /** A test's own call: the push token the app reads from now on. */
    public static void setToken(String value) {
        token = value;
    }

    public String getToken() {
        return token != null ? token : System.getProperty("c4p.fcm.token");
    }
}
