/*
 * Holds three string keys for the new account and email verification cases.
 */
package net.fenvidor.c4p.common

object KeyResendEmail {
    const val NEW_ACCOUNT = "new_account"
    const val VERIFY_NEW_EMAIL = "verify_new_email"
    const val VERIFY_OLD_EMAIL = "change_email"
}
