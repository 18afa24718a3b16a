// Stand-in for Facebook Login (see login/LoginManager.java).
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
