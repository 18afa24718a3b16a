/*
 * Backend stand-in, not part of the app (see StubServer.kt): the state it keeps in memory, seeded
 * from stubs/server/seed.json, the rules shared by several areas (points, notifications, codes,
 * fundraiser status) and the JSON views the app reads. Keys starting with "_" stay on the server.
 */
package net.fenvidor.c4p.stubserver

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.math.floor

@Suppress("UNCHECKED_CAST")
class Store(seed: Obj) {
    val settings: List<Obj> = (seed["settings"] as Map<String, Any?>).entries.mapIndexed { i, (k, v) ->
        linkedMapOf("id" to "${i + 1}", "name" to k, "value" to v, "description" to k.lowercase().replace('_', ' '))
    }
    val constants = seed["constants"] as Obj
    val categories = seed["categories"] as List<Obj>
    val files = LinkedHashMap<String, Obj>()
    val users = LinkedHashMap<String, Obj>()
    val tokens = HashMap<String?, Pair<String, String>>()   // token -> (kind, user id)
    val codes = mutableListOf<Obj>()
    val outbox: MutableList<Obj> = java.util.concurrent.CopyOnWriteArrayList()  // read by tests while requests write it
    val stripeAccounts = LinkedHashMap<String, Obj>()
    val fundraisers = LinkedHashMap<String, Obj>()
    val businesses = LinkedHashMap<String, Obj>()
    val deals = LinkedHashMap<String, Obj>()
    val participants = mutableListOf<Obj>()
    val comments = mutableListOf<Obj>()
    val logs = mutableListOf<Obj>()
    val reports = mutableListOf<Obj>()
    val shares = mutableListOf<Obj>()
    val favorites = mutableListOf<Obj>()
    val methods = mutableListOf<Obj>()
    val donations = mutableListOf<Obj>()
    val points = mutableListOf<Obj>()
    val coupons = LinkedHashMap<String, Obj>()
    val notifications = mutableListOf<Obj>()
    val nonprofits = LinkedHashMap<String, Obj>()  // the outside nonprofit lookup's: employer id (digits) -> organisation

    init {
        (seed["files"] as Map<String, String>).forEach { (id, colour) -> files[id] = linkedMapOf(
            "bytes" to solidPng(colour), "type" to "image/png", "created_at" to now(), "updated_at" to now()) }
        (seed["stripe_accounts"] as List<Obj>).forEach { stripeAccounts[it["id"] as String] = it }
        (seed["businesses"] as List<Obj>).forEach { businesses[it["id"] as String] = it }
        (seed["deals"] as List<Obj>).forEach { deals[it["id"] as String] = it }
        (seed["fundraisers"] as List<Obj>).forEach { f ->
            val status = f.remove("status") as String
            f["_status"] = if (status in listOf("LIVE", "COMING", "EXPIRED")) "APPROVED" else status
            f["_changed_at"] = now()
            fundraisers[f["id"] as String] = f
            (f["employer_identifier_number"] as String?)?.let { ein -> nonprofits[ein.filter(Char::isDigit)] =
                linkedMapOf("ein" to ein, "name" to f["organization"], "city" to f["city"], "state" to f["state"]) }
        }
    }

    private fun solidPng(colour: String): ByteArray {
        val image = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
        val rgb = colour.removePrefix("#").toInt(16)
        for (x in 0 until 96) for (y in 0 until 96) image.setRGB(x, y, rgb)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    fun id(): String = UUID.randomUUID().toString()

    fun setting(name: String): String? = settings.firstOrNull { it["name"] == name }?.get("value") as String?

    /** Points for an amount under a setting "amount|points": points for every whole amount. */
    fun earned(setting: String, amount: Double): Double {
        val (per, pts) = (setting(setting) ?: "0|0").split("|").map { it.toDouble() }
        return if (per <= 0) 0.0 else floor(amount / per) * pts
    }

    // ---- accounts, tokens, codes

    fun userByLogin(name: String): Obj? = users.values.firstOrNull {
        it["username"] == name || it["email"] == name || (name.isNotEmpty() && it["phone_number"] == name.filter(Char::isDigit))
    }

    fun userByRef(code: String): Obj? = users.values.firstOrNull { (it["ref_code"] as String).equals(code, true) }

    fun newUser(first: String?, last: String?, email: String?, phone: String?): Obj {
        var ref: String
        do ref = UUID.randomUUID().toString().replace("-", "").take(8).uppercase() while (userByRef(ref) != null)
        val u: Obj = linkedMapOf(
            "id" to id(), "username" to (email ?: phone), "email" to email, "phone_number" to phone,
            "first_name" to first, "last_name" to last, "email_verified" to false, "phone_number_verified" to false,
            "ref_code" to ref, "created_at" to now(), "updated_at" to now(), "_devices" to linkedMapOf<String, String?>()
        )
        users[u["id"] as String] = u
        award(u, num(setting("REGISTER_EARN_POINT")), "REGISTER", null)
        return u
    }

    fun fullName(u: Obj?) = listOfNotNull(u?.get("first_name"), u?.get("last_name")).joinToString(" ")

    fun issueTokens(u: Obj): Obj {
        val token = id().replace("-", "")
        tokens[token] = "access" to u["id"] as String
        tokens["r$token"] = "refresh" to u["id"] as String
        return linkedMapOf("token" to token, "refresh_token" to "r$token")
    }

    fun deleteUser(u: Obj) {
        val id = u["id"]
        users.remove(id)
        tokens.values.removeIf { it.second == id }
        participants.removeIf { it["_user"] == id }
        favorites.removeIf { it["_user"] == id }
        methods.removeIf { it["_user"] == id }
        fundraisers.values.forEach { (it["_managers"] as MutableList<String>?)?.remove(id) }
    }

    /** Sends a message as a real backend would (SMS or e-mail): here it goes to the log and the outbox. */
    fun send(to: String?, text: String, code: String? = null) {
        outbox += linkedMapOf("to" to to, "text" to text, "code" to code)
        println("stub-server: message to $to: $text")
    }

    /** A one-time code for [purpose]: six digits sent by SMS, or an e-mail link (GET public/users/activate/{code}). */
    fun sendCode(u: Obj, purpose: String, target: String?, host: String) {
        if (target == null) throw fail(400, "user.nothing_to_verify")
        codes.removeIf { it["_user"] == u["id"] && it["purpose"] == purpose }
        val sms = target.all(Char::isDigit)
        val code = if (sms) (100000 + (Math.random() * 900000).toInt()).toString() else id().replace("-", "")
        codes += linkedMapOf("_user" to u["id"], "purpose" to purpose, "target" to target, "code" to code, "at" to Instant.now())
        send(target, if (sms) "Your C4P code ($purpose) is $code" else "Confirm ($purpose): $host/api/public/users/activate/$code", code)
    }

    /** Takes a valid code (unused, at most 30 minutes old) of [purpose] for user [u], or null. */
    fun takeCode(u: Obj?, purpose: String, code: String?): Obj? = codes.firstOrNull {
        it["_user"] == u?.get("id") && it["purpose"] == purpose && it["code"] == code &&
            (it["at"] as Instant).isAfter(Instant.now().minus(30, ChronoUnit.MINUTES))
    }?.also { codes.remove(it) }

    // ---- points and notifications

    fun award(u: Obj, amount: Double, type: String, info: Map<String, Any?>?) {
        if (amount > 0) points += linkedMapOf("id" to id(), "_user" to u["id"], "amount" to amount, "earn_type" to type,
            "earn_info" to info, "created_at" to now())
    }

    fun pointTotals(u: Obj): Obj {
        val total = points.filter { it["_user"] == u["id"] }.sumOf { num(it["amount"]) }
        val mine = coupons.values.filter { it["_user"] == u["id"] }
        val spent = mine.sumOf { num(it["claimed_points"]) }
        return linkedMapOf(
            "available_point" to total - spent, "spent_point" to spent, "total_point" to total, "gained_point" to total,
            "filtered_point" to total, "saved_amount" to mine.filter { it["redeemed"] == true }.sumOf { num(it["saved_amount"]) },
            "donated" to donations.filter { it["_user"] == u["id"] && it["status"] == "SUCCEEDED" }.sumOf { num(it["amount"]) },
            "point_unlocked" to true
        )
    }

    fun notify(userId: Any?, type: String, title: String, message: String, payload: Map<String, Any?> = mapOf()) {
        if (userId == null || userId !in users) return
        notifications += linkedMapOf("id" to id(), "_user" to userId, "title" to title, "message" to message,
            "created_at" to now(), "read" to false, "type" to type,
            "payload" to (payload.mapValues { str(it.value) } + ("type" to type)))
    }

    // ---- fundraisers

    fun managers(f: Obj): List<String> = (f["_managers"] as List<String>?) ?: listOf()

    fun isManager(f: Obj, u: Obj?) = u != null && u["id"] in managers(f)

    /** The status the app sees: an approved fundraiser is COMING before its start, EXPIRED after its end. */
    fun status(f: Obj): String {
        val st = f["_status"] as String
        if (st != "APPROVED") return st
        val t = Instant.now()
        return when {
            parseDate(f["start_date"] as String?)?.isAfter(t) == true -> "COMING"
            parseDate(f["expired_date"] as String?)?.isBefore(t) == true -> "EXPIRED"
            else -> "LIVE"
        }
    }

    fun succeeded(f: Obj) = donations.filter { it["_fundraiser"] == f["id"] && it["status"] == "SUCCEEDED" }

    fun raised(f: Obj) = succeeded(f).sumOf { num(it["amount"]) }

    fun stripeConnected(f: Obj) = stripeAccounts[f["stripe_account"]]?.get("enabled") == true

    /** Records a change: changed_at and the named last_*_at timestamps of the statistic. */
    fun touch(f: Obj, vararg keys: String) {
        f["_changed_at"] = now()
        keys.forEach { f["_$it"] = now() }
    }

    /** Notifies every manager of [f] except [except]. */
    fun notifyManagers(f: Obj, except: Any?, type: String, title: String, message: String) =
        managers(f).filter { it != except }.forEach { notify(it, type, title, message, mapOf("fundraiser_id" to f["id"])) }

    fun category(id: String): Obj? = categories.asSequence()
        .flatMap { sequenceOf(it) + ((it["sub_categories"] as List<Obj>?) ?: listOf()).asSequence() }
        .firstOrNull { it["id"] == id }

    // ---- deals and coupons

    fun dealAvailable(d: Obj): Boolean {
        val t = Instant.now()
        return d["status"] == "LIVE" && parseDate(d["start_date"] as String?)?.isAfter(t) != true &&
            parseDate(d["end_date"] as String?)?.isBefore(t) != true &&
            (d["max_coupon"] == null || coupons.values.count { it["_deal"] == d["id"] } < num(d["max_coupon"]))
    }

    /** When a deal may be claimed again after a claim at [at]: frequency ONCE never, N_UNIT after N units. */
    fun claimableAgain(d: Obj, at: Instant): Instant? {
        val freq = (d["frequency"] as String?) ?: "ONCE"
        if (freq == "ONCE") return null
        val n = freq.substringBefore("_").toLongOrNull() ?: 1
        val unit = when (freq.substringAfter("_")) {
            "MINUTE" -> ChronoUnit.MINUTES; "HOUR" -> ChronoUnit.HOURS; "WEEK" -> ChronoUnit.WEEKS
            "MONTH" -> ChronoUnit.MONTHS; "YEAR" -> ChronoUnit.YEARS; else -> ChronoUnit.DAYS
        }
        return at.atZone(java.time.ZoneOffset.UTC).plus(n, unit).toInstant()
    }

    /** COUPON_REDEMPTION_EXPIRATION, e.g. "15 minutes", as an end time from [from]. */
    fun couponExpiry(from: Instant): Instant {
        val (n, unit) = (setting("COUPON_REDEMPTION_EXPIRATION") ?: "15 minutes").trim().split(Regex("\\s+")) + "minutes"
        val seconds = when {
            unit.startsWith("second") -> 1L; unit.startsWith("hour") -> 3600L; unit.startsWith("day") -> 86400L; else -> 60L
        }
        return from.plusSeconds((n.toLongOrNull() ?: 15) * seconds)
    }
}

// ---- JSON views (they need the request's host for absolute file URLs)

fun Ctx.photo(id: Any?): Obj? = str(id)?.let { fid ->
    val file = s.files[fid] ?: return null
    linkedMapOf("id" to fid, "url" to url(fid), "created_at" to file["created_at"], "updated_at" to file["updated_at"])
}

/** A user as other users see them (managers, participants, authors, search results). */
fun Ctx.brief(u: Obj): Obj = linkedMapOf(
    "id" to u["id"], "username" to u["username"], "email" to u["email"], "phone_number" to u["phone_number"],
    "first_name" to u["first_name"], "last_name" to u["last_name"], "ref_code" to u["ref_code"],
    "photo" to photo(u["photo"]), "roles" to listOf("ROLE_USER")
)

fun Ctx.profile(u: Obj): Obj = pub(u).apply {
    put("photo", photo(u["photo"]))
    put("ref_by", s.users[u["_ref_by"]]?.let { brief(it) })
    put("number_participant", s.participants.count { it["_user"] == u["id"] })
}

fun Ctx.cats(ids: Any?): List<Obj> = strs(ids).mapNotNull { s.category(it) }.map {
    linkedMapOf("id" to it["id"], "name" to it["name"], "type" to it["type"], "enabled" to true,
        "created_at" to "2024-01-01T00:00:00+0000", "updated_at" to "2024-01-01T00:00:00+0000")
}

fun Ctx.fundraiser(f: Obj): Obj = pub(f).apply {
    val raised = s.raised(f)
    val count = s.succeeded(f).size
    put("status", s.status(f))
    put("manager", s.users[f["_owner"]]?.let { brief(it) } ?: f["manager"])
    put("cap_image", strs(f["images"]).firstOrNull()?.let { photo(it) })
    put("categories", cats(f["categories"]))
    put("donation_goal", num(f["donation_goal"]))
    put("raised_amount", raised)
    put("average_donation", if (count == 0) 0.0 else raised / count)
    put("participants", s.participants.filter { it["_fundraiser"] == f["id"] && it["enabled"] == true }
        .mapNotNull { p -> s.users[p["_user"]]?.let { mapOf("user" to brief(it)) } })
    put("is_stripe_connected", s.stripeConnected(f))
    put("fundraiser_message_sharing", "Please support \"${f["name"]}\" on C4P")
    put("media_files", strs(f["images"]))
    put("enabled", s.status(f) != "DISABLED")
}

fun Ctx.statistic(f: Obj): Obj {
    val id = f["id"]
    val done = s.succeeded(f)
    return linkedMapOf(
        "id" to id, "comment" to s.comments.count { it["_fundraiser"] == id }, "donation" to done.size,
        "donor" to done.map { it["_user"] }.distinct().size, "favorite" to s.favorites.count { it["_id"] == id },
        "participant" to s.participants.count { it["_fundraiser"] == id }, "share" to s.shares.count { it["_fundraiser"] == id },
        "view" to num(f["view_count"]).toInt(), "raised_amount" to s.raised(f), "changed_at" to f["_changed_at"],
        "last_comment_updated_at" to f["_last_comment_updated_at"], "last_donation_at" to f["_last_donation_at"],
        "last_update_posted_at" to f["_last_update_posted_at"], "last_participant_updated_at" to f["_last_participant_updated_at"],
        "status" to s.status(f)
    )
}

fun Ctx.donation(d: Obj): Obj = pub(d).apply {
    put("fundraiser", s.fundraisers[d["_fundraiser"]]?.let { fundraiser(it) })
    put("donor", s.users[d["_user"]]?.let { brief(it) + ("photo_id" to it["photo"]) })
}

/** A business, with each location's distance in miles from (lat, lng) when given, nearest first. */
@Suppress("UNCHECKED_CAST")
fun Ctx.business(b: Obj, lat: Double?, lng: Double?): Obj = pub(b).apply {
    val locations = (b["locations"] as List<Obj>).map { l ->
        val c = l["coordinate"] as Map<String, Any?>
        LinkedHashMap(l).apply { if (lat != null && lng != null) put("distance", miles(lat, lng, num(c["lat"]), num(c["lng"]))) }
    }
    put("locations", locations.sortedBy { num(it["distance"]) })
    put("logo", photo(b["logo"]))
    put("images", strs(b["images"]))
    put("categories", cats(b["categories"]))
    put("sub_categories", cats(b["sub_categories"]))
}

fun miles(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val r = Math.toRadians(1.0)
    val a = Math.sin((lat2 - lat1) * r / 2).let { it * it } +
        Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.sin((lng2 - lng1) * r / 2).let { it * it }
    return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
}

fun Ctx.deal(d: Obj): Obj = pub(d).apply {
    put("business", s.businesses[d["business"]]?.let { business(it, null, null) })
    put("categories", cats(d["categories"]))
    put("sub_categories", cats(d["sub_categories"]))
    put("images", strs(d["images"]))
    put("total_claimed", s.coupons.values.count { it["_deal"] == d["id"] })
    put("blamable_info", mapOf("created_by" to mapOf("id" to d["business"], "username" to "business", "roles" to listOf("ROLE_BUSINESS"))))
}

@Suppress("UNCHECKED_CAST")
fun Ctx.coupon(c: Obj): Obj = pub(c).apply {
    val d = s.deals[c["_deal"]]!!
    val b = s.businesses[d["business"]]!!
    val l = (b["locations"] as List<Obj>).firstOrNull { it["id"] == c["_location"] }
    put("deal", deal(d))
    put("business_location", l?.let { LinkedHashMap(it) + ("business" to business(b, null, null)) })
    put("logo", str(b["logo"]))
    put("redeemable", c["redeemed"] != true && parseDate(c["expired_at"] as String)!!.isAfter(Instant.now()))
}
