/*
 * Backend stand-in, not part of the app (see StubServer.kt): meta data, accounts and sessions,
 * profile, files, points and notifications.
 */
package net.fenvidor.c4p.stubserver

import java.time.Instant

@Suppress("UNCHECKED_CAST")
fun Router.accountRoutes() {
    get("files/{id}") {
        val file = s.files[p(0)] ?: throw fail(404, "file.not_found")
        Reply(200, null, file["bytes"] as ByteArray, file["type"] as String)
    }
    get("version") { "1" }
    get("public/settings") { s.settings }
    get("public/constants") { s.constants.filterKeys { q("names")?.split(",")?.contains(it) ?: true } }
    get("public/categories") {
        val all = if (q("is_sub") == "1") s.categories.flatMap { (it["sub_categories"] as List<Obj>?) ?: listOf() } else s.categories
        all.filter { c -> (q("type") == null || c["type"] == q("type")) && (q("fundraiser_type") == null || c["fundraiser_type"] == q("fundraiser_type")) }
            .sortedBy { num(it["ordinal"]) }.map { pub(it) }
    }

    // ---- sessions
    post("login") {
        val u = s.userByLogin(bs("username")?.trim()?.lowercase() ?: "") ?: throw fail(400, "user_name.not_found", "username")
        if (u["_password"] == null || u["_password"] != bs("password")) throw fail(400, "password.invalid", "password")
        bs("device_id")?.takeIf { it.isNotEmpty() }?.let { (u["_devices"] as Obj)[it] = bs("device_token") }
        Whole(s.issueTokens(u))
    }
    post("social-login") {
        val provider = bs("provider")?.lowercase()
        val token = bs("token")
        if (provider !in listOf("facebook", "google") || token.isNullOrBlank()) throw fail(400, "social.token.invalid")
        val key = "$provider:$token"
        val u = s.users.values.firstOrNull { it["_social"] == key } ?: s.newUser(provider!!.replaceFirstChar { it.uppercase() }, "User", null, null)
            .apply { put("_social", key); put("username", "$provider-${(get("id") as String).take(8)}"); put("email_verified", true) }
        Whole(s.issueTokens(u))
    }
    patch("public/device-token") {
        val devices = me()["_devices"] as Obj
        val device = bs("device_id") ?: throw fail(400, "device.id.not_blank", "device_id")
        if (bs("device_token").isNullOrEmpty()) devices.remove(device) else devices[device] = bs("device_token")
        true
    }

    // ---- sign-up and verification
    post("public/users") {
        val email = bs("email")?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        val phone = bs("phone_number")?.filter(Char::isDigit)?.takeIf { it.isNotEmpty() }
        val refCode = bs("ref_code", "reference_code", "referral_code", "ref_by", "ref")?.takeIf { it.isNotBlank() }
        if (email == null && phone == null) throw fail(400, "user.username.not_blank", "email")
        if (email != null && s.users.values.any { it["email"] == email || it["_pending_email"] == email }) throw fail(400, "user.email.existed", "email")
        if (phone != null && s.users.values.any { it["phone_number"] == phone || it["_pending_phone"] == phone }) throw fail(400, "user.phone_number.existed", "phone_number")
        if (bs("password").isNullOrEmpty()) throw fail(400, "user.password.not_blank", "password")
        val referrer = refCode?.let { s.userByRef(it) ?: throw fail(400, "user.reference.invalid", "ref_code") }
        val u = s.newUser(bs("first_name"), bs("last_name"), email, phone)
        u["_password"] = bs("password")
        u["_ref_by"] = referrer?.get("id")
        if (email != null) s.sendCode(u, "verify_email", email, host) else s.sendCode(u, "verify_phone", phone, host)
        referrer?.let {
            s.award(it, num(s.setting("REF_EARN_POINT")), "REF", mapOf("ref" to mapOf("id" to u["id"], "name" to s.fullName(u))))
            s.notify(it["id"], "FRIEND_SIGNED_UP", "A friend signed up", "${s.fullName(u)} joined C4P with your code")
        }
        Whole(mapOf("data" to profile(u), "user" to mapOf("username" to u["username"])) + s.issueTokens(u))
    }
    get("public/users/reference/{code}") { s.userByRef(p(0))?.let { brief(it) } ?: throw fail(404, "user.reference.invalid") }
    // The link sent by e-mail: verifies an address, or confirms an e-mail change from the old address.
    get("public/users/activate/{code}") {
        val c = s.codes.firstOrNull { it["code"] == p(0) } ?: throw fail(404, "user.activation_code.invalid")
        val u = s.users[c["_user"]] ?: throw fail(404, "user.activation_code.invalid")
        s.takeCode(u, c["purpose"] as String, p(0)) ?: throw fail(400, "user.activation_code.expired")
        if (c["purpose"] == "confirm_email_change") s.sendCode(u, "verify_email", u["_pending_email"] as String?, host)
        else {
            if (u["username"] == u["email"]) u["username"] = c["target"]
            u["email"] = c["target"]
            u["email_verified"] = true
            u.remove("_pending_email")
        }
        Whole(s.issueTokens(u))
    }
    post("public/me/resend-email-verification") {
        val u = me()
        when (q("purpose")) {
            "new_account" -> s.sendCode(u, "verify_email", u["email"]?.takeIf { u["email_verified"] != true } as String?, host)
            "verify_new_email" -> s.sendCode(u, "verify_email", u["_pending_email"] as String?, host)
            "change_email" -> s.sendCode(u, "confirm_email_change", u["email"]?.takeIf { u["_pending_email"] != null } as String?, host)
            else -> throw fail(400, "purpose.invalid")
        }
        true
    }
    post("public/me/resend-phone-number-verification") {
        val u = me()
        when (q("purpose")) {
            "new_account" -> s.sendCode(u, "verify_phone", u["phone_number"]?.takeIf { u["phone_number_verified"] != true } as String?, "")
            "change_phone_number" -> s.sendCode(u, "change_phone_old", u["phone_number"]?.takeIf { u["_pending_phone"] != null } as String?, "")
            "verify_new_phone_number" -> s.sendCode(u, "change_phone_new", u["_pending_phone"] as String?, "")
            else -> throw fail(400, "purpose.invalid")
        }
        true
    }
    put("public/me/verify-phone-number") {
        val u = me()
        s.takeCode(u, "verify_phone", bs("otp", "code")) ?: throw fail(400, "otp.invalid", "otp")
        u["phone_number_verified"] = true
        Whole(s.issueTokens(u) + ("user" to mapOf("username" to u["username"])))
    }

    // ---- password reset, change and account removal
    post("public/resetting/request") {
        val email = bs("email")?.trim()?.lowercase()
        val u = (if (email != null) s.users.values.firstOrNull { it["email"] == email }
            else s.users.values.firstOrNull { it["phone_number"] == bs("phone_number")?.filter(Char::isDigit) })
            ?: throw fail(400, "user_name.not_found", if (email != null) "email" else "phone_number")
        if (email != null) {
            val token = "reset" + s.id().replace("-", "")
            s.tokens[token] = "reset" to u["id"] as String
            s.send(email, "Reset your password: PUT ${host}/api/public/me/set-password " +
                "with Authorization: Bearer $token and {\"new_pass\": ...}", token)
        } else s.sendCode(u, "reset_phone", u["phone_number"] as String, "")
        true
    }
    post("resetting/otp-token-exchange") {
        val u = s.users.values.firstOrNull { it["phone_number"] == bs("phone_number")?.filter(Char::isDigit) }
        s.takeCode(u, "reset_phone", bs("code")) ?: throw fail(400, "otp.invalid", "code")
        val token = "reset" + s.id().replace("-", "")
        s.tokens[token] = "reset" to u!!["id"] as String
        token
    }
    put("public/me/set-password") {
        val u = tokenOf("reset") ?: me()
        u["_password"] = bs("new_pass", "password")?.takeIf { it.isNotEmpty() } ?: throw fail(400, "user.password.not_blank", "password")
        s.tokens.values.removeIf { it.first == "reset" && it.second == u["id"] }
        true
    }
    post("public/me/change-password") {
        val u = me()
        if (u["_password"] != bs("old_pass", "old_password", "current_password", "password")) throw fail(400, "user.password.wrong", "password")
        u["_password"] = bs("new_pass", "new_password", "plain_password")?.takeIf { it.isNotEmpty() } ?: throw fail(400, "user.password.not_blank")
        profile(u)
    }
    delete("public/me") { s.deleteUser(me()); true }

    // ---- profile
    get("public/me") { profile(me()) }
    patch("public/me") {
        val u = me()
        for (k in listOf("first_name", "last_name", "birthday", "gender", "country", "state", "city", "zip_code", "billing_address"))
            if (body.containsKey(k)) u[k] = bs(k)
        if (body.containsKey("photo")) u["photo"] = bs("photo")?.also { if (it !in s.files) throw fail(400, "file.not_found", "photo") }
        u["updated_at"] = now()
        profile(u)
    }
    // A verified address is changed only after the old one confirms; either way the new one is verified by its link.
    patch("public/me/email") {
        val u = me()
        val email = bs("email")?.trim()?.lowercase()?.takeIf { it.contains("@") } ?: throw fail(400, "user.email.invalid", "email")
        if (s.users.values.any { it !== u && (it["email"] == email || it["_pending_email"] == email) }) throw fail(400, "user.email.existed", "email")
        u["_pending_email"] = email
        if (u["email_verified"] == true) s.sendCode(u, "confirm_email_change", u["email"] as String, host)
        else s.sendCode(u, "verify_email", email, host)
        true
    }
    patch("public/me/phone-number") {
        val u = me()
        val phone = bs("phone_number")?.filter(Char::isDigit)?.takeIf { it.length == 10 } ?: throw fail(400, "user.phone_number.invalid", "phone_number")
        if (s.users.values.any { it !== u && (it["phone_number"] == phone || it["_pending_phone"] == phone) }) throw fail(400, "user.phone_number.existed", "phone_number")
        u["_pending_phone"] = phone
        if (u["phone_number_verified"] == true) s.sendCode(u, "change_phone_old", u["phone_number"] as String, "")
        else s.sendCode(u, "change_phone_new", phone, "")
        true
    }
    post("public/change-phone-number/confirm") {
        val u = me()
        s.takeCode(u, "change_phone_old", bs("otp")) ?: throw fail(400, "otp.invalid", "otp")
        s.sendCode(u, "change_phone_new", u["_pending_phone"] as String?, "")
        true
    }
    post("public/change-phone-number/verify") {
        val u = me()
        s.takeCode(u, "change_phone_new", bs("otp")) ?: throw fail(400, "otp.invalid", "otp")
        if (u["username"] == u["phone_number"]) u["username"] = u["_pending_phone"]
        u["phone_number"] = u.remove("_pending_phone")
        u["phone_number_verified"] = true
        Whole(s.issueTokens(u) + ("user" to mapOf("username" to u["username"])))
    }
    get("public/users") {
        me()
        val k = q("keyword")?.trim()?.lowercase() ?: ""
        val found = s.users.values.filter { u ->
            k.isNotEmpty() && (listOf(u["email"], u["phone_number"], u["username"], u["ref_code"]).any { it.toString().lowercase() == k } ||
                (q("search_equal") != "1" && listOf(u["email"], u["phone_number"]).any { it?.toString()?.contains(k) == true }) ||
                s.fullName(u).lowercase().contains(k))
        }
        page(sorted(found, orders()) { u, key -> if (key == "name") s.fullName(u) else u[key] }) { brief(it) }
    }

    // ---- files
    post("public/files") {
        me()
        val parts = multipart()
        val category = parts.firstOrNull { it["name"] == "category" }?.let { String(it["bytes"] as ByteArray) }
        val out = linkedMapOf<String, String>()
        parts.filter { it["filename"] != null }.forEach {
            val id = s.id()
            s.files[id] = linkedMapOf("bytes" to it["bytes"], "type" to (it["type"] ?: "application/octet-stream"),
                "category" to category, "created_at" to now(), "updated_at" to now())
            out[id] = url(id)
        }
        if (out.isEmpty()) throw fail(400, "file.not_blank", "file")
        out
    }
    get("public/files/urls") { ids().filter { it in s.files }.associateWith { url(it) } }

    // ---- points, notifications, tax receipt
    get("public/me/points") {
        val u = me()
        val history = s.points.filter { it["_user"] == u["id"] && (q("earn_type") == null || it["earn_type"] == q("earn_type")) }.reversed()
        s.pointTotals(u).apply {
            put("filtered_point", history.sumOf { num(it["amount"]) })
            if (q("include_history") == "1") put("point_history", page(history) { pub(it) })
        }
    }
    get("public/me/notifications/unread") { val u = me(); s.notifications.count { it["_user"] == u["id"] && it["read"] != true } }
    get("public/me/notifications") {
        val u = me()
        // A coupon about to expire (within a third of its redemption time) is announced once.
        s.coupons.values.filter { it["_user"] == u["id"] && it["redeemed"] != true && it["_warned"] == null }.forEach { c ->
            val end = parseDate(c["expired_at"] as String)!!
            val start = parseDate(c["claimed_at"] as String)!!
            if (end.isAfter(Instant.now()) && end.toEpochMilli() - System.currentTimeMillis() < (end.toEpochMilli() - start.toEpochMilli()) / 3) {
                c["_warned"] = true
                s.notify(u["id"], "COUPON_EXPIRING", "Your coupon expires soon", "Coupon ${c["code"]} expires at ${c["expired_at"]}", mapOf("coupon_id" to c["id"]))
            }
        }
        page(s.notifications.filter { it["_user"] == u["id"] }.reversed(), q("limit")?.toIntOrNull() ?: 20) { pub(it) }
    }
    get("public/notifications/{id}") { pub(notification()) }
    patch("public/notifications/{id}/read") { pub(notification().apply { put("read", true) }) }
    get("public/me/donations/tax-receipt") {
        val u = me()
        val from = parseDate(q("created_from"))
        val to = parseDate(q("created_to"))?.plusSeconds(86399)
        val list = s.donations.filter { d ->
            val at = parseDate(d["created_at"] as String)!!
            d["_user"] == u["id"] && d["status"] == "SUCCEEDED" && (from == null || !at.isBefore(from)) && (to == null || !at.isAfter(to))
        }
        s.send(q("send_to") ?: u["email"] as String?, "Tax receipt ${q("created_from")} - ${q("created_to")}: ${list.size} donations, " +
            "total ${list.sumOf { num(it["amount"]) }}\n" + list.joinToString("\n") { "${it["created_at"]} ${it["amount"]} ${s.fundraisers[it["_fundraiser"]]?.get("name")}" })
        true
    }
}

private fun Ctx.notification(): Obj {
    val u = me()
    return s.notifications.firstOrNull { it["id"] == p(0) && it["_user"] == u["id"] } ?: throw fail(404, "notification.not_found")
}
