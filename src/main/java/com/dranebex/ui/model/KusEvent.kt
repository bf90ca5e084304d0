package com.dranebex.ui.model

import androidx.lifecycle.Observer

/**
 * A value that is handled once, for LiveData that must not repeat it to a new observer (e.g.
 * after a configuration change).
 * @param content The value.
 */
open class KusEvent<out T>(private val content: T) {
    private var hasBeenHandled = false

    /**
     * The value the first time; null afterwards.
     */
    fun getContentIfNotHandled(): T? =
        if (hasBeenHandled) {
            null
        } else {
            // Set before returning, so a second call gets null; two observers see the value once
            // between them.
            hasBeenHandled = true
            content
        }
}

/**
 * An observer of [KusEvent]s that calls [onEventUnhandledContent] with each value not yet handled
 * (a null value is not handed on).
 */
class KusEventObserver<T>(private val onEventUnhandledContent: (T) -> Unit) : Observer<KusEvent<T>> {
    /**
     * Hands the event's value on unless it was handled already.
     */
    override fun onChanged(event: KusEvent<T>?) {
        // A null content is marked handled but never reaches the callback.
        event?.getContentIfNotHandled()?.let(onEventUnhandledContent)
    }
}
