/*
 * Enumerates two share types: fundraiser and refer a friend.
 */
package net.fenvidor.c4p.common

enum class ShareType {
    FUNDRAISER, REFER_FRIEND
}
