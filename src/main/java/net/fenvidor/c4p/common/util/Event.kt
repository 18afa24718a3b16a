/*
 * The first getContentIfNotHandled returns the value and marks it handled; every later call
 * returns null, so an observer that subscribes again does not act on it twice.
 */
package net.fenvidor.c4p.common.util

/**
 * Wraps a value posted through LiveData so that it is handled only once.
 */
open class Event<out T>(private val content: T) {

    private var hasBeenHandled = false

    fun getContentIfNotHandled(): T? {
        if (hasBeenHandled) return null
        hasBeenHandled = true
        return content
    }
}
