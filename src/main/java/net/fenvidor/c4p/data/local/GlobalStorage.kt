/*
 * Shared mutable state that any screen reads and writes directly, with no locking. Unlike
 * UserPrefs, it starts empty again on every process start. It holds the signed-in profile and
 * points, the location and its permission, the password-reset username, the API version, the
 * country names, and the cache keys used when refetching.
 */
package net.fenvidor.c4p.data.local

import net.fenvidor.c4p.data.remote.model.response.Profile
import net.fenvidor.c4p.data.remote.model.response.point.PointsData

/**
 * Session state held in memory for the life of the process. Callers use both the property and
 * the getter or setter form of some members, so those are JvmFields with the functions beside them.
 */
object GlobalStorage {

    /** The signed-in user, null for a guest. */
    @JvmField var profile: Profile? = null
    @JvmField var myPoints: PointsData? = null
    /** The last known device location; createdAt 0 means none yet. */
    @JvmField var currentUserLocation = AppLocation(null, null, 0)
    @JvmField var acceptPermissionLocation = false
    /** The username whose password is being reset, kept for the login screen. */
    @JvmField var resettingUsername: String? = null
    var resettingEmail: String? = null
    @JvmField var apiVersion: String? = null

    /** Id to the seconds string last used to fetch it, so a refetch can skip the cache. */
    val cacheKeysForDeals = mutableMapOf<String, String>()
    val cacheKeysForBusinesses = mutableMapOf<String, String>()
    /** Country code to name, from the COUNTRIES constant. */
    var listCountries: Map<String, String> = emptyMap()

    /**
     * Goes by the in-memory profile only, while UserPrefs.isUserLoggedIn goes by the saved token.
     * After a process restart, the two can differ until profile is set again.
     */
    fun isLoggedIn() = profile != null

    fun getProfile() = profile
    fun setProfile(profile: Profile?) {
        this.profile = profile
    }

    fun getMyPoints() = myPoints
    fun getCurrentUserLocation() = currentUserLocation
    val isAcceptPermissionLocation get() = acceptPermissionLocation

    fun setResettingUsername(username: String?) {
        resettingUsername = username
    }

    fun setApiVersion(version: String?) {
        apiVersion = version
    }
}
