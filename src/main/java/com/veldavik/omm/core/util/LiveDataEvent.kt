package com.veldavik.omm.core.util

/**
 * Wrapper for data exposed via LiveData that allows its content to be handled only once.
 */
open class LiveDataEvent<out T>(private val content: T) {

    /**
     * Only getContentIfNotHandled sets this; peekContent never changes it.
     */
    var hasBeenHandled = false
        private set // Allow external read but not write

    /**
     * Returns the content and prevents its use again.
     */
    fun getContentIfNotHandled(): T? {
        return if (hasBeenHandled) {
            null
        } else {
            // Set before returning, so any later call, from any observer, gets null.
            hasBeenHandled = true
            content
        }
    }

    /**
     * Returns the content, even if it's already been handled.
     */
    fun peekContent(): T = content
}
