/*
 * Holds a nullable coordinate pair and a creation timestamp, and round-trips them through a
 * "latitude;longitude;createdAt" string that fromString parses back, yielding null for a null or
 * malformed string.
 */
package net.fenvidor.c4p.data.local

data class AppLocation(
    var latitude: Double?,
    var longitude: Double?,
    var createdAt: Long
) {

    override fun toString(): String = "$latitude;$longitude;$createdAt"

    companion object {
        fun fromString(value: String?): AppLocation? {
            value?.let {
                val parts = value.split(";")
                if (parts.size == 3) {
                    // A location with both coordinates null decodes to null rather than to an
                    // AppLocation with null fields.
                    if (parts[0] == "null" && parts[1] == "null") {
                        return null
                    }
                    val latitude = parts[0].toDouble()
                    val longitude = parts[1].toDouble()
                    val createdAt = parts[2].toLong()

                    return AppLocation(latitude, longitude, createdAt)
                }
            }

            return null
        }
    }
}
