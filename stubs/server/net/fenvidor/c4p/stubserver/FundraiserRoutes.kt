/*
 * Backend stand-in, not part of the app (see StubServer.kt): fundraisers (lists, detail, create,
 * edit, status, participants, managers, comments, updates, reports, shares, exports), favourites,
 * payment methods, donations and Stripe Connect.
 */
package net.fenvidor.c4p.stubserver

import java.time.Instant

private val PUBLIC = listOf("LIVE", "COMING", "COMPLETED", "EXPIRED")
private val FIELDS = listOf("donation_recurring_every", "name", "description", "our_story", "donation_goal", "youtube", "city",
    "state", "address", "area_served", "start_date", "expired_date", "type", "categories", "images", "school_name",
    "school_district", "group_name", "organization", "tax_deductible", "zip_code", "employer_identifier_number",
    "facebook_page", "website", "stripe_account")

private fun Ctx.fund(id: String?): Obj {
    val f = s.fundraisers[id] ?: throw fail(404, "fundraiser.not_found", "fundraiser")
    if (s.status(f) !in PUBLIC && !s.isManager(f, user)) throw fail(404, "fundraiser.not_found", "fundraiser")
    return f
}

private fun Ctx.managed(id: String?): Obj = fund(id).also { if (!s.isManager(it, me())) throw fail(403, "fundraiser.access_denied") }

/** Sort value of a fundraiser for the app's order keys (camelCase). */
private fun Ctx.sortValue(f: Obj, key: String): Any? = when (key) {
    "raisedAmount" -> s.raised(f)
    "status" -> s.status(f)
    "favorite.createdAt" -> s.favorites.lastOrNull { it["_id"] == f["id"] && it["_user"] == user?.get("id") }?.get("created_at")
    else -> f[key.replace(Regex("([A-Z])")) { "_" + it.value.lowercase() }]
}

/** Copies the request's fields and checks them as the backend would. */
private fun Ctx.applyFields(f: Obj, u: Obj) {
    FIELDS.filter { body.containsKey(it) }.forEach { f[it] = body[it] }
    val name = (f["name"] as String?)?.trim()
    if (name.isNullOrEmpty()) throw fail(400, "fundraiser.name.not_blank", "name")
    if (s.fundraisers.values.any { it !== f && (it["name"] as String?).equals(name, true) }) throw fail(400, "fundraiser.existed", "name")
    val start = parseDate(f["start_date"] as String?)
    if (body.containsKey("start_date") && start != null && start.isBefore(Instant.now().minusSeconds(86400)))
        throw fail(400, "fundraiser.start_date.greater_than_or_equal_today", "start_date")
    if (start != null && parseDate(f["expired_date"] as String?)?.isBefore(start) == true)
        throw fail(400, "fundraiser.expired_date.greater_than_start_date", "expired_date")
    val account = f["stripe_account"]?.let { s.stripeAccounts[it] ?: throw fail(400, "stripe.account.invalid") }
    if (body.containsKey("stripe_account") && account != null && account["_user"] != u["id"]) throw fail(400, "stripe.account.invalid")
    if (account != null && (account["info"] as Map<*, *>?)?.get("country") != "US") throw fail(400, "stripe.not_supported_country")
    f["updated_at"] = now()
}

private fun Ctx.participant(p: Obj): Obj {
    val referred = s.donations.filter { it["_participant"] == p["_user"] && it["_fundraiser"] == p["_fundraiser"] && it["status"] == "SUCCEEDED" }
    return linkedMapOf("user" to brief(s.users[p["_user"]]!!), "raised_amount" to referred.sumOf { num(it["amount"]) },
        "ref_amount" to referred.size, "point" to s.points.filter { it["_user"] == p["_user"] && it["earn_type"] == "PARTICIPATE" &&
            (it["earn_info"] as Map<*, *>?)?.get("fundraiser")?.let { f -> (f as Map<*, *>)["id"] } == p["_fundraiser"] }.sumOf { num(it["amount"]) },
        "enabled" to p["enabled"], "created_at" to p["created_at"], "modified_date" to p["modified_date"])
}

private fun Ctx.authored(o: Obj): Obj = pub(o).apply {
    put("blamable_info", mapOf("created_by" to (s.users[o["_user"]]?.let { brief(it) } ?: mapOf("id" to o["_user"], "username" to "", "roles" to listOf<String>()))))
}

@Suppress("UNCHECKED_CAST")
fun Router.fundraiserRoutes() {
    // ---- lists and detail
    get("public/fundraisers") {
        val wanted = q("status")?.split(",")?.filter { it.isNotBlank() }?.takeIf { it.isNotEmpty() } ?: PUBLIC
        val filters = q("combined_filters")?.let { parseObj(it).mapValues { (_, v) -> strs(v) } }
        var list = s.fundraisers.values.filter { s.status(it) in wanted && s.status(it) in PUBLIC }
            .filter { f -> q("keyword")?.let { (f["name"] as String).contains(it, true) } ?: true }
            .filter { f -> filters == null || filters[f["type"]]?.let { ids -> ids.isEmpty() || strs(f["categories"]).any { it in ids } } == true }
        list = sorted(list, orders()) { f, k -> sortValue(f, k) }
        q("user_zipcode")?.toIntOrNull()?.let { zip -> list = list.sortedBy { Math.abs(((it["zip_code"] as String?)?.toIntOrNull() ?: 0) - zip) } }
        page(list) { fundraiser(it) }
    }
    get("public/fundraisers/statistic") { ids().mapNotNull { s.fundraisers[it] }.associate { it["id"] to statistic(it) } }
    get("public/me/fundraisers") {
        val u = me()
        val ids = ids("fundraiser_ids")
        val list = s.fundraisers.values.filter { f ->
            val joined = s.participants.any { it["_fundraiser"] == f["id"] && it["_user"] == u["id"] }
            when (q("role")) { "manager" -> s.isManager(f, u); "participant" -> joined; else -> joined || s.isManager(f, u) } &&
                (ids.isEmpty() || f["id"] in ids) && q("name")?.let { (f["name"] as String).contains(it, true) } ?: true
        }
        page(sorted(list, orders()) { f, k -> sortValue(f, k) }) { fundraiser(it) }
    }
    get("public/fundraisers/{id}") {
        val f = fund(p(0))
        f["view_count"] = num(f["view_count"]).toInt() + 1
        fundraiser(f)
    }
    get("public/fundraisers/{id}/state") {
        val f = managed(p(0))
        mapOf("stripe_account" to s.stripeAccounts[f["stripe_account"]]?.let { pub(it) }, "tax_deductible" to (f["tax_deductible"] == true),
            "employer_identifier_number" to f["employer_identifier_number"])
    }

    // ---- create, edit, status
    post("public/fundraisers") {
        val u = me()
        val f: Obj = linkedMapOf("id" to s.id())
        applyFields(f, u)
        if (f["type"] !in (s.constants["FUNDRAISER_TYPES"] as List<*>)) throw fail(400, "fundraiser.type.invalid", "type")
        f.putAll(mapOf("_status" to if (q("submit") == "1") "PENDING" else "DRAFT", "_owner" to u["id"], "_managers" to mutableListOf(u["id"]),
            "created_at" to now(), "view_count" to 0))
        s.fundraisers[f["id"] as String] = f
        s.touch(f)
        s.notify(u["id"], "FUNDRAISER_CREATED", "Fundraiser created", "\"${f["name"]}\" was created", mapOf("fundraiser_id" to f["id"]))
        fundraiser(f)
    }
    // Approval, as an administrator would give it (no app screen calls this).
    post("admin/fundraisers/{id}/approve") {
        val f = s.fundraisers[p(0)]?.takeIf { it["_status"] == "PENDING" } ?: throw fail(400, "fundraiser.status.invalid")
        f["_status"] = "APPROVED"
        f["published_date"] = now()
        s.touch(f)
        s.notifyManagers(f, null, "FUNDRAISER_APPROVED", "Fundraiser approved", "\"${f["name"]}\" was approved")
        s.status(f)
    }
    patch("public/fundraisers/participants") {
        val f = managed(bs("fundraiser_id"))
        val items = (b("items") as List<Map<String, Any?>>?) ?: listOf()
        items.forEach { item ->
            val p = s.participants.firstOrNull { it["_fundraiser"] == f["id"] && it["_user"] == str(item["user_id"]) } ?: throw fail(404, "participant.not_found")
            p["enabled"] = item["enabled"] == true
            p["modified_date"] = now()
            s.notify(p["_user"], if (p["enabled"] == true) "PARTICIPANT_REACTIVATED" else "PARTICIPANT_DISABLED", "Participation changed",
                "Your participation in \"${f["name"]}\" was ${if (p["enabled"] == true) "reactivated" else "disabled"}", mapOf("fundraiser_id" to f["id"]))
        }
        s.touch(f, "last_participant_updated_at")
        mapOf("fundraiser_id" to f["id"], "items" to items.map { mapOf("user_id" to str(it["user_id"]), "enabled" to (it["enabled"] == true)) })
    }
    patch("public/fundraisers/{id}") {
        val u = me()
        val f = managed(p(0))
        if (s.status(f) in listOf("COMPLETED", "DISABLED")) throw fail(400, "fundraiser.status.not_editable")
        applyFields(f, u)
        s.touch(f)
        fundraiser(f)
    }
    patch("public/fundraisers/{id}/status") {
        val f = managed(p(0))
        val current = s.status(f)
        when (bs("status")) {
            "PENDING" -> if (current !in listOf("DRAFT", "REJECTED")) throw fail(400, "fundraiser.status.invalid", "status")
                else if (num(f["donation_goal"]) <= 0) throw fail(400, "fundraiser.donation_goal.not_blank", "donation_goal")
            "COMPLETED" -> if (current !in listOf("LIVE", "EXPIRED")) throw fail(400, "fundraiser.status.invalid", "status")
                else if (!s.stripeConnected(f)) throw fail(400, "fundraiser.stripe_account.not_connected", "stripe_account")
            else -> throw fail(400, "fundraiser.status.invalid", "status")
        }
        f["_status"] = bs("status")
        s.touch(f)
        mapOf("status" to s.status(f), "changeable_status" to when (s.status(f)) {
            "DRAFT", "REJECTED" -> listOf("PENDING"); "LIVE", "EXPIRED" -> listOf("COMPLETED"); else -> listOf()
        })
    }

    // ---- participants, shares, reports
    put("public/fundraisers/{id}/participate") {
        val u = me()
        val f = fund(p(0))
        if (s.status(f) != "LIVE") throw fail(400, "fundraiser.not_live", "fundraiser")
        if (s.participants.any { it["_fundraiser"] == f["id"] && it["_user"] == u["id"] }) throw fail(400, "participant.existed", "fundraiser")
        s.participants += linkedMapOf("_fundraiser" to f["id"], "_user" to u["id"], "enabled" to true, "created_at" to now(), "modified_date" to now())
        s.touch(f, "last_participant_updated_at")
        s.notifyManagers(f, u["id"], "NEW_PARTICIPANT", "New participant", "${s.fullName(u)} joined \"${f["name"]}\"")
        true
    }
    get("public/fundraisers/{id}/participants") {
        val f = fund(p(0))
        val list = s.participants.filter { pt ->
            val pu = s.users[pt["_user"]]
            pt["_fundraiser"] == f["id"] && pu != null && (q("user_id") == null || pt["_user"] == q("user_id")) &&
                (q("user_code") == null || (pu["ref_code"] as String).equals(q("user_code"), true)) &&
                (q("enabled") == null || pt["enabled"] == (q("enabled") == "true"))
        }.map { participant(it) }
        page(sorted(list, orders()) { v, k -> if (k == "raisedAmount") v["raised_amount"] else v[k.replace("createdAt", "created_at")] }) { it }
    }
    post("public/fundraisers/{id}/shares") {
        val f = fund(p(0))
        s.shares += linkedMapOf("_fundraiser" to f["id"], "_user" to user?.get("id"), "created_at" to now())
        s.touch(f)
        s.notifyManagers(f, user?.get("id"), "FUNDRAISER_SHARED", "Fundraiser shared", "\"${f["name"]}\" was shared")
        true
    }
    post("public/fundraisers/report") {
        val u = me()
        val f = fund(bs("fundraiser", "fundraiser_id"))
        val message = bs("message")?.takeIf { it.isNotBlank() } ?: throw fail(400, "report.message.not_blank", "description")
        if (s.reports.any { it["_user"] == u["id"] && it["fundraiser"] == f["id"] }) throw fail(400, "report.existed", "fundraiser")
        linkedMapOf<String, Any?>("id" to s.id(), "message" to message, "fundraiser" to f["id"], "_user" to u["id"], "created_at" to now())
            .also { s.reports += it }.let { pub(it) }
    }
    get("public/me/reported-fundraisers") { val u = me(); ids().filter { id -> s.reports.any { it["_user"] == u["id"] && it["fundraiser"] == id } } }

    // ---- managers
    get("public/fundraisers/{id}/managers") {
        val f = fund(p(0))
        page(s.managers(f).mapNotNull { s.users[it] }.map { brief(it) }.ifEmpty { listOfNotNull(f["manager"]) }) { it }
    }
    post("public/fundraisers/{id}/managers") {
        val f = managed(p(0))
        val ids = strs(b("ids", "user_ids", "users", "managers"))
        if (ids.isEmpty()) throw fail(400, "fundraiser.manager.not_blank")
        ids.forEach { if (it !in s.users) throw fail(404, "user.not_found") }
        (f["_managers"] as MutableList<Any?>).addAll(ids.filter { it !in s.managers(f) })
        s.touch(f)
        true
    }
    patch("public/fundraisers/{id}/manager/{mid}/remove") {
        val f = managed(p(0))
        if (p(1) == f["_owner"]) throw fail(400, "fundraiser.manager.owner_not_removable")
        if (!(f["_managers"] as MutableList<Any?>).remove(p(1))) throw fail(404, "fundraiser.manager.not_found")
        s.touch(f)
        true
    }

    // ---- comments and updates
    get("public/fundraisers/{id}/comments") {
        val f = fund(p(0))
        page(s.comments.filter { it["_fundraiser"] == f["id"] }.reversed()) { authored(it) }
    }
    post("public/fundraisers/comments") {
        val u = me()
        val f = fund(bs("fundraiser", "fundraiser_id", "target_id", "object_id"))
        val text = bs("comment", "content", "message")?.takeIf { it.isNotBlank() } ?: throw fail(400, "comment.not_blank", "comment")
        val c = linkedMapOf("id" to s.id(), "comment" to text, "_fundraiser" to f["id"], "_user" to u["id"],
            "fundraiser" to mapOf("id" to f["id"], "name" to f["name"], "created_at" to f["created_at"], "updated_at" to f["updated_at"]),
            "type" to "FUNDRAISER", "enabled" to true, "target_id" to f["id"], "files" to strs(b("files", "images")),
            "created_at" to now(), "updated_at" to now())
        s.comments += c
        s.touch(f, "last_comment_updated_at")
        s.notifyManagers(f, u["id"], "NEW_COMMENT", "New comment", "${s.fullName(u)} commented on \"${f["name"]}\"")
        authored(c)
    }
    get("public/fundraisers/{id}/logs") {
        val f = fund(p(0))
        page(s.logs.filter { it["object_id"] == f["id"] }.reversed()) { authored(it) }
    }
    post("public/logs") {
        val u = me()
        val f = managed(bs("object_id", "fundraiser"))
        val text = bs("content")?.takeIf { it.isNotBlank() } ?: throw fail(400, "log.content.not_blank", "description")
        val l = linkedMapOf("id" to s.id(), "content" to text, "object_id" to f["id"], "object_type" to (bs("object_type") ?: "FUNDRAISER"),
            "enabled" to true, "files" to strs(b("files")), "created_at" to now(), "updated_at" to now(), "_user" to u["id"])
        s.logs += l
        s.touch(f, "last_update_posted_at")
        (s.participants.filter { it["_fundraiser"] == f["id"] }.map { it["_user"] } + s.favorites.filter { it["_id"] == f["id"] }.map { it["_user"] })
            .distinct().filter { it != u["id"] }.forEach {
                s.notify(it, "USER_POST_UPDATE", "New update", "\"${f["name"]}\" posted an update", mapOf("fundraiser_id" to f["id"]))
            }
        authored(l)
    }

    // ---- exports (sent by e-mail)
    for (what in listOf("donors", "participants")) get("public/me/fundraisers/{id}/$what/export") {
        val u = me()
        val f = managed(p(0))
        val rows = if (what == "donors") s.succeeded(f).map { "${s.fullName(s.users[it["_user"]])};${it["amount"]};${it["created_at"]}" }
            else s.participants.filter { it["_fundraiser"] == f["id"] }.map { "${s.fullName(s.users[it["_user"]])};${it["enabled"]};${it["created_at"]}" }
        s.send(q("send_to") ?: u["email"] as String?, "The $what of \"${f["name"]}\":\n" + rows.joinToString("\n"))
        true
    }

    // ---- favourites
    get("public/favorites/check/{type}") {
        val u = user ?: return@get listOf<String>()
        ids().filter { id -> s.favorites.any { it["_user"] == u["id"] && it["_id"] == id && it["_type"] == p(0).uppercase() } }
    }
    post("public/favorites") {
        val u = me()
        val type = bs("object_type")?.uppercase()
        val ids = strs(b("ids"))
        ids.forEach { id ->
            val target = if (type == "FUNDRAISER") s.fundraisers[id] else if (type == "BUSINESS") s.businesses[id] else null
            if (target == null) throw fail(404, "favorite.object.not_found")
            if (s.favorites.none { it["_user"] == u["id"] && it["_id"] == id }) s.favorites += linkedMapOf("_user" to u["id"], "_id" to id, "_type" to type, "created_at" to now())
            if (type == "FUNDRAISER") s.touch(target)
        }
        mapOf("ids" to ids, "object_type" to type)
    }
    delete("public/favorites") {
        val u = me()
        val ids = strs(b("ids"))
        s.favorites.removeIf { it["_user"] == u["id"] && it["_id"] in ids }
        ids.forEach { id -> s.fundraisers[id]?.let { s.touch(it) } }
        ids.associateWith { true }
    }
    get("public/me/favorite/fundraiser") {
        val u = me()
        val list = s.favorites.filter { it["_user"] == u["id"] && it["_type"] == "FUNDRAISER" }.reversed().mapNotNull { s.fundraisers[it["_id"]] }
            .filter { f -> q("name")?.let { (f["name"] as String).contains(it, true) } ?: true }
        page(list) { fundraiser(it) }
    }
    get("public/me/favorite/business") {
        val u = me()
        val list = s.favorites.filter { it["_user"] == u["id"] && it["_type"] == "BUSINESS" }.reversed().mapNotNull { s.businesses[it["_id"]] }
            .filter { b -> q("name")?.let { (b["name"] as String).contains(it, true) } ?: true }
        page(list) { business(it, qd("user_lat"), qd("user_lng")) }
    }

    // ---- payments and donations
    get("public/stripe/keys") { mapOf("public_key" to "pk_test_stub", "client_id" to "ca_stub") }
    post("public/stripe/connect") {
        val u = me()
        // Any non-blank code is accepted, and the account, its acct_ id and its info (US, usd,
        // standard, charges enabled) are made up here, whereas Stripe Connect's OAuth flow would
        // exchange the code with Stripe for the connected account's own id and details.
        bs("code")?.takeIf { it.isNotBlank() } ?: throw fail(400, "stripe.code.invalid")
        val id = s.id()
        val account = linkedMapOf("id" to id, "email" to u["email"], "stripe_id" to "acct_${id.take(8)}", "enabled" to true, "_user" to u["id"],
            "info" to mapOf("charges_enabled" to true, "country" to "US", "default_currency" to "usd", "email" to u["email"], "type" to "standard"))
        s.stripeAccounts[id] = account
        pub(account)
    }
    get("public/me/payment-methods") { val u = me(); s.methods.filter { it["_user"] == u["id"] && it["_saved"] == true }.map { pub(it) } }
    // The id comes from the payment stand-in's token; a real backend would read the card or bank from Stripe.
    post("public/payment-methods") {
        val u = me()
        val type = bs("payment_method")?.uppercase()?.takeIf { it == "CARD" || it == "BANK_ACCOUNT" } ?: throw fail(400, "payment_method.type.invalid", "payment_method")
        val token = bs("payment_method_id")?.takeIf { it.isNotBlank() } ?: throw fail(400, "payment_method.token.invalid", "payment_method")
        val last4 = token.takeLast(4).takeIf { it.all(Char::isDigit) } ?: if (type == "CARD") "4242" else "6789"
        val info = if (type == "CARD") mapOf("brand" to "Visa", "country" to "US", "last4" to last4, "currency" to "usd")
            else mapOf("country" to "US", "last4" to last4, "currency" to "usd", "account_holder_name" to s.fullName(u),
                "account_holder_type" to "individual", "routing_number" to "110000000", "bank_account_status" to "verified")
        val m = linkedMapOf("id" to "pm_" + s.id().take(12), "type" to type, "enabled" to true, "created_at" to now(), "payment_info" to info,
            "_user" to u["id"], "_token" to token, "_saved" to (b("save_payment_method") != false))
        s.methods += m
        pub(m)
    }
    // A card donation succeeds at once; a bank account one stays PENDING (a real bank debit takes days).
    post("public/donations") {
        val u = me()
        val f = s.fundraisers[bs("fundraiser", "fundraiser_id")] ?: throw fail(400, "donation.fundraiser.not_found", "fundraiser")
        if (s.status(f) != "LIVE") throw fail(400, "donation.fundraiser.not_live", "fundraiser")
        val amount = bd("amount")?.takeIf { it > 0 } ?: throw fail(400, "donation.amount.invalid")
        val method = s.methods.firstOrNull { it["id"] == bs("payment_method", "payment_method_id", "payment_id") && it["_user"] == u["id"] }
            ?: throw fail(400, "donation.payment_method.invalid")
        val key = bs("participant", "participant_id", "ref_code_uuid", "ref_code")?.takeIf { it.isNotBlank() }
        val part = key?.let { k -> s.participants.firstOrNull { it["_fundraiser"] == f["id"] && (it["_user"] == k || s.users[it["_user"]]?.get("ref_code") == k) }
            ?: throw fail(400, "donation.participant.not_found", "participant") }
        if (part != null && part["enabled"] != true) throw fail(400, "donation.participant.disabled", "participant")
        val before = s.raised(f)
        val d = linkedMapOf("id" to s.id(), "amount" to amount, "public_info" to (b("public_info", "is_public_info", "public", "is_public") != false),
            "status" to if (method["type"] == "CARD") "SUCCEEDED" else "PENDING", "point" to 0.0, "created_at" to now(),
            "_user" to u["id"], "_fundraiser" to f["id"], "_participant" to part?.get("_user"), "_method" to method["id"])
        s.donations += d
        if (d["status"] == "SUCCEEDED") {
            val fund = mapOf("id" to f["id"], "name" to f["name"])
            d["point"] = s.earned("DONATE_EARN_POINT", amount)
            s.award(u, num(d["point"]), "DONATE", mapOf("fundraiser" to fund))
            part?.let { s.award(s.users[it["_user"]]!!, s.earned("PARTICIPANT_EARN_POINT", amount), "PARTICIPATE",
                mapOf("fundraiser" to fund, "donor" to mapOf("id" to u["id"], "name" to s.fullName(u)))) }
            s.notifyManagers(f, u["id"], "NEW_DONATION", "New donation", "${s.fullName(u)} donated $amount to \"${f["name"]}\"")
            val goal = num(f["donation_goal"])
            val after = s.raised(f)
            if (goal > 0 && before < goal && after >= goal) s.notifyManagers(f, null, "FUNDRAISER_GOAL_REACHED", "Goal reached", "\"${f["name"]}\" reached its goal")
            else if (goal > 0 && before < goal / 2 && after >= goal / 2) s.notifyManagers(f, null, "FUNDRAISER_GOAL_PARTIAL_REACHED", "Half way", "\"${f["name"]}\" reached half its goal")
        }
        s.touch(f, "last_donation_at")
        donation(d).apply { put("donor_total_point", num(s.pointTotals(u)["available_point"])) }
    }
    get("public/fundraisers/{id}/donations") {
        val f = fund(p(0))
        val all = s.donations.filter { it["_fundraiser"] == f["id"] && (q("status") == null || it["status"] == q("status")) &&
            (it["status"] == "SUCCEEDED" || s.isManager(f, user)) }
        page(sorted(all, orders()) { d, k -> when (k) { "donor.name" -> s.fullName(s.users[d["_user"]]); "createdAt" -> d["created_at"]; else -> d[k] } }) { donation(it) }
    }
    get("public/fundraisers/{id}/donors") {
        val f = fund(p(0))
        val userIds = ids("user_ids")
        val donors = s.succeeded(f).filter { it["public_info"] == true }.groupBy { it["_user"] }
            .filter { (id, _) -> id in s.users && (userIds.isEmpty() || id in userIds) }.map { (id, list) ->
                val u = s.users[id]!!
                linkedMapOf("donor" to id, "username" to u["username"], "first_name" to u["first_name"], "last_name" to u["last_name"],
                    "donated" to list.sumOf { num(it["amount"]) }, "photo" to u["photo"], "last_donated_time" to list.last()["created_at"])
            }
        page(sorted(donors, orders()) { d, k -> when (k) { "donor.name" -> "${d["first_name"]} ${d["last_name"]}"; "amount" -> d["donated"]; else -> d["last_donated_time"] } }) { it }
    }
    get("public/me/donations") {
        val u = me()
        page(s.donations.filter { it["_user"] == u["id"] }.reversed()) { donation(it) }
    }

    // ---- the outside nonprofit lookup by employer id (the app's c4p.nonprofit.host): 200 for an organisation it holds, else 404
    get("nonprofits/api/v2/organizations/{ein}\\.json") {
        Reply(200, mapOf("organization" to (s.nonprofits[p(0).filter(Char::isDigit)] ?: throw fail(404, "organization.not_found"))))
    }
}
