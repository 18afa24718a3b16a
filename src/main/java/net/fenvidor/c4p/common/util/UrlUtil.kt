/*
 * Builds an image URL by returning the given path unchanged.
 */
package net.fenvidor.c4p.common.util

object UrlUtil {
    fun getImageUrl(path: String) = "$path"
}
