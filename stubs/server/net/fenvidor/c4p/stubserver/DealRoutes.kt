/*
 * Backend stand-in, not part of the app (see StubServer.kt): businesses, deals, claims, coupons.
 */
package net.fenvidor.c4p.stubserver

import java.time.Instant

/** Whether [u] may claim [d] now, and why not: FREQUENCY_LIMITED, NOT_ENOUGH_POINT, NOT_AVAILABLE. */
private fun Ctx.claimData(u: Obj, d: Obj): Obj {
    val last = s.coupons.values.filter { it["_user"] == u["id"] && it["_deal"] == d["id"] }.maxByOrNull { it["claimed_at"] as String }
    val again = last?.let { s.claimableAgain(d, parseDate(it["claimed_at"] as String)!!) }
    val reasons = mutableListOf<String>()
    if (last != null && (again == null || again.isAfter(Instant.now()))) reasons += "FREQUENCY_LIMITED"
    if (num(s.pointTotals(u)["available_point"]) < num(d["claim_point_amount"])) reasons += "NOT_ENOUGH_POINT"
    if (!s.dealAvailable(d)) reasons += "NOT_AVAILABLE"
    return linkedMapOf("id" to d["id"], "claimable" to reasons.isEmpty(), "claimed_at" to last?.get("claimed_at"),
        "claimable_again_at" to again?.let { fmt(it) }, "reasons" to reasons)
}

private fun Ctx.myCoupon(id: String): Obj {
    val u = me()
    return s.coupons[id]?.takeIf { it["_user"] == u["id"] } ?: throw fail(404, "coupon.not_found")
}

@Suppress("UNCHECKED_CAST")
private fun Ctx.location(d: Obj): String {
    val id = bs("business_location") ?: throw fail(400, "coupon.business_location.not_null", "business_location")
    val b = s.businesses[d["business"]]!!
    if ((b["locations"] as List<Obj>).none { it["id"] == id }) throw fail(400, "coupon.business_location.invalid", "business_location")
    return id
}

@Suppress("UNCHECKED_CAST")
fun Router.dealRoutes() {
    get("public/businesses") {
        val lat = qd("user_lat")
        val lng = qd("user_lng")
        val wanted = q("categories")?.let { parseObj(it).mapValues { (_, v) -> strs(v) } }
        val keyword = q("keyword") ?: q("name")
        val list = s.businesses.values.filter { b ->
            (q("is_live") != "1" || b["status"] == "APPROVED") && (keyword == null || (b["name"] as String).contains(keyword, true)) &&
                (wanted == null || strs(b["categories"]).any { c -> wanted[c]?.let { subs -> subs.isEmpty() || strs(b["sub_categories"]).any { it in subs } } == true })
        }.map { business(it, lat, lng) }
        page(sorted(list, orders()) { b, k -> if (k == "distance") (b["locations"] as List<Obj>).firstOrNull()?.get("distance") else b[k] }) { it }
    }
    get("public/businesses/{id}") {
        business(s.businesses[p(0)] ?: throw fail(404, "business.not_found"), qd("user_lat"), qd("user_lng"))
    }
    get("public/deals") {
        val list = s.deals.values.filter { d ->
            (q("business") == null || d["business"] == q("business")) && (q("status") == null || d["status"] == q("status")) &&
                (q("name") == null || (d["name"] as String).contains(q("name")!!, true))
        }
        page(sorted(list, orders()) { d, k -> d[if (k == "createdAt") "created_at" else k] }) { deal(it) }
    }
    get("public/deals/{id}") { deal(s.deals[p(0)] ?: throw fail(404, "coupon.deal.invalid", "deal")) }
    get("public/me/deals/claimable") { val u = me(); ids().mapNotNull { s.deals[it] }.map { claimData(u, it) } }
    post("public/deals/{id}/claim") {
        val u = me()
        val d = s.deals[p(0)] ?: throw fail(400, "coupon.deal.invalid", "deal")
        if (d["status"] != "LIVE") throw fail(400, "coupon.deal.inactive", "deal")
        val location = location(d)
        val check = claimData(u, d)["reasons"] as List<String>
        when {
            "NOT_AVAILABLE" in check -> throw fail(400, "coupon.deal.not_available", "deal")
            "FREQUENCY_LIMITED" in check -> throw fail(400, "coupon.deal.too_frequent_claim", "deal")
            "NOT_ENOUGH_POINT" in check -> throw fail(400, "coupon.owner.not_enough_point", "owner")
        }
        var code: String
        do code = "${d["coupon_prefix"] ?: "C4P"}-" + s.id().replace("-", "").take(6).uppercase() while (s.coupons.values.any { it["code"] == code })
        val at = Instant.now()
        val c = linkedMapOf("id" to s.id(), "code" to code, "claimed_at" to fmt(at), "claimed_points" to num(d["claim_point_amount"]),
            "saved_amount" to num(d["save_amount"]), "expired_at" to fmt(s.couponExpiry(at)), "favorited" to false, "redeemed" to false,
            "created_at" to fmt(at), "updated_at" to fmt(at), "_user" to u["id"], "_deal" to d["id"], "_location" to location)
        s.coupons[c["id"] as String] = c
        coupon(c)
    }
    patch("public/coupons") {
        val u = me()
        ((b("items") as List<Map<String, Any?>>?) ?: listOf()).forEach { item ->
            s.coupons[str(item["id"])]?.takeIf { it["_user"] == u["id"] }?.set("favorited", item["favorited"] == true)
        }
        true
    }
    patch("public/coupons/{id}/redeem") {
        val c = myCoupon(p(0))
        if (c["redeemed"] == true) throw fail(400, "coupon.redeemed")
        if (parseDate(c["expired_at"] as String)!!.isBefore(Instant.now())) throw fail(400, "coupon.expired")
        c["redeemed"] = true
        c["updated_at"] = now()
        coupon(c)
    }
    patch("public/coupons/{id}") {
        val c = myCoupon(p(0))
        if (c["redeemed"] == true) throw fail(400, "coupon.redeemed")
        c["_location"] = location(s.deals[c["_deal"]]!!)
        c["updated_at"] = now()
        coupon(c)
    }
    get("public/coupons/{id}") { coupon(myCoupon(p(0))) }
    get("public/me/coupons") {
        val u = me()
        val pg = page(s.coupons.values.filter { it["_user"] == u["id"] }.reversed()) { coupon(it) }
        Whole(mapOf("data" to mapOf("items" to pg.remove("items"))) + pg)
    }
}
