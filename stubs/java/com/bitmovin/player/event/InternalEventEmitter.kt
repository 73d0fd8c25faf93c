// Stand-in for the Bitmovin Player SDK (not served here): hands each emitted event to the
// listeners registered for its class.
package com.bitmovin.player.event

import com.bitmovin.player.api.event.Event
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KClass

class InternalEventEmitter {
    private val listeners = CopyOnWriteArrayList<Pair<KClass<*>, (Nothing) -> Unit>>()

    fun <E : Event> on(eventClass: KClass<E>, listener: (E) -> Unit) {
        listeners.add(eventClass to listener)
    }

    fun <E : Event> off(listener: (E) -> Unit) {
        listeners.removeAll { it.second == listener }
    }

    @Suppress("UNCHECKED_CAST")
    fun emit(event: Event) {
        listeners.filter { it.first.isInstance(event) }.forEach { (it.second as (Event) -> Unit)(event) }
    }
}
