/*
 * Wraps a value so that getContentIfNotHandled returns it once and null on every later call.
 */
package com.ralvovex.valigate.model

data class Event<out T>(
    private val content: T,
) {
    private var hasBeenHandled: Boolean = false

    fun getContentIfNotHandled(): T? =
        if (hasBeenHandled) {
            null
        } else {
            hasBeenHandled = true
            content
        }
}
