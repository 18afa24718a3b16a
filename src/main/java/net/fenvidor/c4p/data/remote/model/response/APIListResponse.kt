/*
 * Envelope for paged list replies, where status and code wrap one APIListResponseData page of T.
 */
package net.fenvidor.c4p.data.remote.model.response

data class APIListResponse<T>(
    val status: String,
    val code: Int,
    val data: APIListResponseData<T>
)
