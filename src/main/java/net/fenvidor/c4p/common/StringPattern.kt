/*
 * Regex texts that input fields are checked against.
 */
package net.fenvidor.c4p.common

object StringPattern {
    /**
     * At least 8 characters.
     */
    const val PATTERN_PASSWORD = ".{8,}"
}
