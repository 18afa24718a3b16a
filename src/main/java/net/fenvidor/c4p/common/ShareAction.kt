/*
 * Enumerates seven share actions, from copying text to messaging apps.
 */
package net.fenvidor.c4p.common

enum class ShareAction {
    COPY, COPY_CODE, FACEBOOK, TWITTER, EMAIL, TEXT, MESSENGER
}
