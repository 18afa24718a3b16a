/*
 * Describes a fundraiser's payment setup: an optional Stripe account, a tax-deductible flag whose
 * constructor default is false, and an optional employer identifier number.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

import net.fenvidor.c4p.data.remote.model.request.StripeAccount

data class FundraiserState(
        @SerializedName("stripe_account")
        val stripeAccount: StripeAccount?,

        @SerializedName("tax_deductible")
        val taxDeductible: Boolean = false,

        @SerializedName("employer_identifier_number")
        val employerIdentifierNumber: String?
)
