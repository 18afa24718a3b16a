// Stand-in for Facebook Login (see login/LoginManager.java).
package com.facebook;

import android.content.Context;

import com.facebook.login.LoginManager;

public final class FacebookSdk {
    public static void sdkInitialize(Context applicationContext) {
    }

    public static boolean isFacebookRequestCode(int requestCode) {
        // Only this one code counts, where the SDK accepts a range of request codes starting at
        // its offset.
        return requestCode == LoginManager.REQUEST_CODE;
    }
}
