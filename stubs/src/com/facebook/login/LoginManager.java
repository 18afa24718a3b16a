// Stand-in for Facebook Login (com.facebook.android:facebook-login), whose sign-in needs the Facebook app
// and servers. logInWithReadPermissions starts the sign-in screen for a result, as the SDK does; when
// that result comes back through the CallbackManager, the registered callback gets an access token
// only if a test gave one (giveToken) or the run's setting -Dc4p.facebook.token does; otherwise the
// person cancelled. Called members only.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    private static final LoginManager instance = new LoginManager();
    private static String givenToken;
    private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new IdentityHashMap<>();

    public static LoginManager getInstance() {
        return instance;
    }

    /** A test's own call: the next sign-in hands back this token (null: the person cancels). */
    public static void giveToken(String token) {
        givenToken = token;
    }

    /**
     * Does nothing, unlike the SDK, which clears the current access token and profile.
     */
    public void logOut() {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbacks.put(callbackManager, callback);
    }

    /**
     * Ignores the permissions, which the SDK sends with the sign-in request.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN), REQUEST_CODE);
    }

    public boolean onActivityResult(CallbackManager callbackManager, int requestCode) {
        FacebookCallback<LoginResult> callback = callbacks.get(callbackManager);
        if (requestCode != REQUEST_CODE || callback == null) return false;
        String token = givenToken != null ? givenToken : System.getProperty("c4p.facebook.token");
        givenToken = null;
        if (token == null || token.trim().isEmpty()) {
            callback.onCancel();
        } else {
            callback.onSuccess(new LoginResult(new AccessToken(token)));
        }
        return true;
    }
}
