/*
 * Holds two strings that Gson fills from JSON keys, and lets the object be passed between Android
 * components as a Parcelable.
 */
package net.fenvidor.c4p.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class StripeKey(
    @SerializedName("public_key") val publicKey: String,
    @SerializedName("client_id") val clientId: String
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<StripeKey> {
        override fun createFromParcel(parcel: Parcel): StripeKey {
            return StripeKey(parcel)
        }

        override fun newArray(size: Int): Array<StripeKey?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Reads the fields in the same order writeToParcel writes them, and a null string in the
     * parcel throws a NullPointerException.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(publicKey)
        parcel.writeString(clientId)
    }
}
