/*
 * Holds two string constants whose values match their own names.
 */
package net.fenvidor.c4p.common

object LocalNotification {
    const val OnRefCodeReceived = "OnRefCodeReceived"
    const val RefreshTokenFailed = "RefreshTokenFailed"
}
