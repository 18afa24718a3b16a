/*
 * Holds the read-more limits of three lines and 100 characters.
 */
package net.fenvidor.c4p.common

object ReadMoreOptionConstant {
    const val MAX_LINE = 3
    const val MAX_CHARACTER = 100
}
