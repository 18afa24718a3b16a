/*
 * Wraps a nullable string-to-string map read from the JSON key data.
 */
package net.fenvidor.c4p.data.remote.model.response

import java.util.HashMap

data class FileUrlsResponse(
    val data: HashMap<String,String>?
)
