/*
 * Broadcasts each dispatched event to every listener in the shared instance's list, in order.
 */
package com.ads.deter

class EventDispatcher {
    val listeners = mutableListOf<(Any) -> Unit>()

    fun dispatch(event: Any) = listeners.forEach { it(event) }

    companion object {
        val instance = EventDispatcher()
    }
}
