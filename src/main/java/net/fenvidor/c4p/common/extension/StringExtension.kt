package net.fenvidor.c4p.common.extension

/**
 * Capitalize each words of string
 */
fun String.capitalizeWords(): String {
    // Splits on single spaces, so runs of spaces survive: "ab  cd" becomes "Ab  Cd".
    return split(" ").joinToString(" ") { it.capitalize() }
}
