/*
 * String codes for fundraiser statuses, gathered as constants so that every status comparison uses
 * one spelling.
 */
package net.fenvidor.c4p.ui.activity.fundraisers

object FundraiserStatus {

    const val coming = "COMING"
    const val draft = "DRAFT"
    const val live = "LIVE"
    const val expired = "EXPIRED"
    const val completed = "COMPLETED"
    const val pending = "PENDING"
    const val disabled = "DISABLED"
    const val rejected = "REJECTED"
    const val unknown = ""
}
