/*
 * Holds the parameter key that carries a notification's identifier.
 */
package net.fenvidor.c4p.common

object RemoteNotification {
    val NOTIFICATION_ID_PARAM = "notification_id"
}
