/*
 * Holds one donor entry parsed from JSON, mapping snake_case keys to fields, and builds a display
 * name from the optional first and last names.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

data class FundraiserDonorItemList(

        @SerializedName("donor")
        val donor: String,

        @SerializedName("username")
        val username: String,

        @SerializedName("first_name")
        val first_name: String?,

        @SerializedName("last_name")
        val last_name: String?,

        @SerializedName("donated")
        val donated: String,

        @SerializedName("photo")
        val photo: String?,

        @SerializedName("last_donated_time")
        val last_donated_time: String


) {

        /**
         * Joins whichever name parts are present: first "Ann" and last "Lee" give "Ann Lee", only
         * last "Lee" gives "Lee", and both null give an empty string, so the result is never null.
         */
        val fullName: String
                get() {

                        if (first_name != null && last_name != null) {

                                return "$first_name $last_name"

                        } else if (first_name == null && last_name != null) {

                                return last_name

                        } else if (last_name == null && first_name != null) {

                                return first_name

                        } else {
                                return ""
                        }

                }
}
