// Stand-in for Facebook Login (com.facebook.android:facebook-login), whose sign-in needs the Facebook app
// and servers. Called members only. See login/LoginManager.java for how a sign-in ends.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Ignores resultCode and data, which the SDK reads; the outcome rests only on
                    // LoginManager's given token.
                    return LoginManager.getInstance().onActivityResult(this, requestCode);
                }
            };
        }
    }
}
