package com.veldavik.opsmobile.core.utils

// for data that is supposed to be handled only once
open class LiveDataEvent<out T>(private val content: T) {
    var hasBeenHandled: Boolean = false
        private set

    /**
     * The first read returns the content and marks it handled. Later reads return null.
     */
    val contentIfNotHandled: T?
        get() = if(hasBeenHandled) null else { hasBeenHandled = true
            content }
}
