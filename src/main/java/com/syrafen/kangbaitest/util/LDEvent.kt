/*
 * Wraps a LiveData value so an EventObserver runs onEvent for it once, even when LiveData delivers
 * the same value again later.
 */
package com.syrafen.kangbaitest.util

import androidx.lifecycle.Observer

/** A LiveData value that is handled once. */
class LDEvent<T>(private val content: T) {
    private var handled = false

    fun getContentIfNotHandled(): T? {
        if (handled) return null
        handled = true
        return content
    }
}

class EventObserver<T>(private val onEvent: (T) -> Unit) : Observer<LDEvent<T>> {
    override fun onChanged(value: LDEvent<T>) {
        value.getContentIfNotHandled()?.let(onEvent)
    }
}
