/*
 * Concrete responses inherit status, code, message, error_code and error from this class, and Gson
 * sets them through reflection. That is how even the val error gets a value despite its null
 * initializer, while the private setters keep other code from changing them.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

abstract class BaseResponse {

    @SerializedName("status")
    var status: String? = null
        private set

    @SerializedName("code")
    var code: Int? = null
        private set

    @SerializedName("message")
    var message: String? = null
        private set

    @SerializedName("error_code")
    var error_code: String? = null
        private set

    @SerializedName("error")
    val error: BaseError? = null


}
