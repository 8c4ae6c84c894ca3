package com.veldavik.omm.core.util

import androidx.lifecycle.Observer

/**
 * An one-off observer for {@link LiveDataEvent} wrapped objects. If the contents are already handled
 * it won't observe it
 */
class EventObserver<T>(private val onEventUnhandledContent: (T) -> Unit) : Observer<LiveDataEvent<T>> {
    override fun onChanged(event: LiveDataEvent<T>) {
        // An event already handled is dropped; only the first reader receives the content.
        event.getContentIfNotHandled()?.let { value -> onEventUnhandledContent(value) }
    }
}
