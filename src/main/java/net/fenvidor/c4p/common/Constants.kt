/*
 * Declares an empty class named Constants, with no members or state.
 */
package net.fenvidor.c4p.common

class Constants
