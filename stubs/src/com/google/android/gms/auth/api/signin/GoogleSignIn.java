// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth), whose sign-in needs Google Play
// services. The client's sign-in intent is started for a result as with the real library; when that
// result is read (getSignedInAccountFromIntent), it holds an account with an id token only if a test
// gave one (giveToken) or the run's setting -Dc4p.google.token does; otherwise the person cancelled
// (ApiException 12501, SIGN_IN_CANCELLED). Task and ApiException are the real play-services classes.
// Called members only.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private static String givenToken;

    /** A test's own call: the next sign-in hands back this id token (null: the person cancels). */
    public static void giveToken(String token) {
        givenToken = token;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /**
     * Ignores data, unlike the library, which reads the account or the error from the intent the
     * sign-in screen returned.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String token = givenToken != null ? givenToken : System.getProperty("c4p.google.token");
        givenToken = null;
        if (token == null || token.trim().isEmpty()) {
            return Tasks.forException(new ApiException(new Status(12501)));
        }
        return Tasks.forResult(new GoogleSignInAccount(token));
    }
}
