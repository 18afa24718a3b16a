/*
 * Generic envelope that pairs status and code with a single typed data payload.
 */
package net.fenvidor.c4p.data.remote.model.response

data class APIResponse<T>(
    val status: String,
    val code: Int,
    val data: T
)
