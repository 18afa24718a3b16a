// Stand-in for Facebook Login (see login/LoginManager.java).
package com.facebook;

public final class AccessToken {
    private final String token;

    /**
     * Takes only the token, where the SDK's AccessToken is also built with an application id and a
     * user id.
     */
    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
