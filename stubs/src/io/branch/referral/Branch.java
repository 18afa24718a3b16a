// Stand-in for the Branch SDK (io.branch.sdk.android:library), whose link service cannot be reached here.
// initSession hands the listener the query parameters of the link the activity was opened with
// (an empty set when it was opened without one), on the main looper as the SDK does. Called members only.
package io.branch.referral;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {
    private static final Branch instance = new Branch();

    public static Branch getInstance() {
        return instance;
    }

    public boolean initSession(final BranchReferralInitListener callback, Uri data, Activity activity) {
        // Only the link's query parameters; the real SDK's params also carry Branch keys such as
        // +clicked_branch_link and +is_first_session.
        final JSONObject params = new JSONObject();
        if (data != null && data.isHierarchical()) {
            for (String name : data.getQueryParameterNames()) {
                try {
                    params.put(name, data.getQueryParameter(name));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onInitFinished(params, null);
            }
        });
        return true;
    }

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }
}
