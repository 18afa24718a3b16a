/*
 * Gives notification ids computed afresh from the current time on each read.
 */
package net.fenvidor.c4p.service

object NotificationID {
    val id: Int get() =(System.currentTimeMillis() % 31536000000L).toInt()
}
