/*
 * Holds three string keys for the new account and phone verification cases.
 */
package net.fenvidor.c4p.common

object KeyResendPhone {
    const val NEW_ACCOUNT = "new_account"
    const val VERIFY_NEW_PHONE = "verify_new_phone_number"
    const val VERIFY_OLD_PHONE = "change_phone_number"
}
