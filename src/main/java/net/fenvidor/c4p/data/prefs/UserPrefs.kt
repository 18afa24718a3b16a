/*
 * Wraps one private SharedPreferences file, reached through C4PApp.instance on every access, so it
 * works only after the Application's onCreate has run. Writes use apply, which updates memory at
 * once and writes to disk in the background. The joined, reported and shared flags use keys built
 * from both ids, such as "joined_<userId>_<fundraiserId>", so each user keeps separate flags for
 * each fundraiser.
 */
package net.fenvidor.c4p.data.prefs

import android.content.Context
import android.content.SharedPreferences

import net.fenvidor.c4p.app.C4PApp

/**
 * What outlives the process: the tokens, the last username that signed in, and per user and
 * fundraiser whether it was joined, reported or shared.
 */
object UserPrefs {

    private const val ACCESS_TOKEN = "access_token"
    private const val REFRESH_TOKEN = "refresh_token"
    private const val LAST_LOGGED_EMAIL = "last_logged_email"
    private const val CREATED_USER_NAME = "created_user_name"
    private const val CREATE_ACCOUNT_REF_CODE = "create_account_ref_code"

    private val prefs: SharedPreferences
        get() = C4PApp.instance.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)

    /**
     * A null token removes the key, as putString with null does.
     */
    fun saveAccessToken(token: String?) = prefs.edit().putString(ACCESS_TOKEN, token).apply()

    fun getAccessToken(): String? = prefs.getString(ACCESS_TOKEN, null)

    fun saveRefreshToken(token: String?) = prefs.edit().putString(REFRESH_TOKEN, token).apply()

    /**
     * A missing token and an empty token both count as signed out.
     */
    fun isUserLoggedIn() = !getAccessToken().isNullOrEmpty()

    fun saveLastLoggedEmail(email: String) = prefs.edit().putString(LAST_LOGGED_EMAIL, email).apply()

    fun getLastLoggedEmail(): String? = prefs.getString(LAST_LOGGED_EMAIL, null)

    fun saveCreatedUserName(userName: String?) = prefs.edit().putString(CREATED_USER_NAME, userName).apply()

    fun saveCreateAccountRefCode(refCode: String) = prefs.edit().putString(CREATE_ACCOUNT_REF_CODE, refCode).apply()

    fun getCreateAccountRefCode(): String? = prefs.getString(CREATE_ACCOUNT_REF_CODE, null)

    /**
     * Only ever set to true; clear is what removes it.
     */
    fun saveJoinedStatus(userId: String, fundraiserId: String) =
        prefs.edit().putBoolean("joined_${userId}_$fundraiserId", true).apply()

    fun getJoinedStatus(userId: String, fundraiserId: String) = prefs.getBoolean("joined_${userId}_$fundraiserId", false)

    fun saveReportedStatus(userId: String, fundraiserId: String) =
        prefs.edit().putBoolean("reported_${userId}_$fundraiserId", true).apply()

    fun getReportedStatus(userId: String, fundraiserId: String) = prefs.getBoolean("reported_${userId}_$fundraiserId", false)

    /**
     * Unlike joined and reported, shared can be turned off by passing false.
     */
    fun saveShareFundraiserId(userId: String, fundraiserId: String, shared: Boolean) =
        prefs.edit().putBoolean("shared_${userId}_$fundraiserId", shared).apply()

    fun getShareFundraiserId(userId: String, fundraiserId: String) = prefs.getBoolean("shared_${userId}_$fundraiserId", false)

    /**
     * Ends the session. The last username stays, so the login screen can offer it again.
     */
    fun clear() {
        val lastLoggedEmail = getLastLoggedEmail()
        // The editor applies clear before its puts regardless of call order, so the username
        // survives. A null username leaves the key removed.
        prefs.edit().clear().putString(LAST_LOGGED_EMAIL, lastLoggedEmail).apply()
    }
}
