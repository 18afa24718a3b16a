/*
 * Holds four folder name strings that group uploaded files by purpose.
 */
package net.fenvidor.c4p.common

object UploadFolder {
    val FUNDRAISER = "fundraiser"
    val USER_PROFILE = "user_profile"
    val COMMENT = "comment"
    val LOG = "log"
}
