/*
 * Defines the three gender values as plain string constants.
 */
package net.fenvidor.c4p.common

object Gender {
    const val FEMALE = "FEMALE"
    const val MALE = "MALE"
    const val OTHER = "OTHER"
}
