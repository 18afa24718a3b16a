/*
 * Holds the upload file size limit, which evaluates to 8,388,608.
 */
package net.fenvidor.c4p.common

object Limit {
    const val UPLOAD_FILE_SIZE = 8 * 1024 * 1024
}
