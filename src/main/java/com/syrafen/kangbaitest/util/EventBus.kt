/*
 * Handlers are registered under a tag, and unRegister drops every handler with that tag. Each
 * delivery is launched in a new scope on the handler's dispatcher, so with Dispatchers.Unconfined
 * the handler runs inside post. The copy-on-write list lets post walk a snapshot while others
 * register.
 */
package com.syrafen.kangbaitest.util

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CopyOnWriteArrayList

/** Hands each posted event to the handlers registered for its class, each on its own dispatcher. */
object EventBus {
    private class Handler(val tag: String, val dispatcher: CoroutineDispatcher, val type: Class<*>, val handle: (Any) -> Unit)

    private val handlers = CopyOnWriteArrayList<Handler>()

    @Suppress("UNCHECKED_CAST")
    fun <T> register(tag: String, dispatcher: CoroutineDispatcher, type: Class<T>, handle: (T) -> Unit) {
        /**
         * The unchecked cast holds because post calls handle only with events that pass
         * type.isInstance, subclasses included.
         */
        handlers.add(Handler(tag, dispatcher, type, handle as (Any) -> Unit))
    }

    fun post(event: Any) {
        for (handler in handlers) {
            if (handler.type.isInstance(event)) CoroutineScope(handler.dispatcher).launch { handler.handle(event) }
        }
    }

    fun unRegister(tag: String) {
        handlers.removeAll { it.tag == tag }
    }
}
