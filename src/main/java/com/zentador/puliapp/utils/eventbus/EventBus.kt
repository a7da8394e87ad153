package com.zentador.puliapp.utils.eventbus

import android.app.Activity
import androidx.fragment.app.Fragment
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A coroutine event bus. Subscribers register under a key for an event class; post delivers an
 * event to every subscriber of its class, each on the dispatcher it registered with. A sticky event
 * is kept (the last one per class) and also delivered to subscribers that register later with
 * registerSticky.
 */
object EventBus {

    private class Subscriber<T>(
        val key: String,
        val dispatcher: CoroutineDispatcher,
        val eventClass: Class<T>,
        val onEvent: (event: T) -> Unit,
        val onFail: ((exception: Throwable) -> Unit)?
    )

    private val scope = CoroutineScope(SupervisorJob())

    private val subscribers = CopyOnWriteArrayList<Subscriber<*>>()

    private val stickyEvents = ConcurrentHashMap<Class<*>, Any>()

    fun <T> register(
        key: String,
        dispatcher: CoroutineDispatcher,
        eventClass: Class<T>,
        onEvent: (event: T) -> Unit,
        onFail: ((exception: Throwable) -> Unit)? = null
    ) {
        subscribers.add(Subscriber(key, dispatcher, eventClass, onEvent, onFail))
    }

    /**
     * Registers like register, then delivers the kept sticky events of that class to this
     * subscriber.
     */
    fun <T> registerSticky(
        key: String,
        dispatcher: CoroutineDispatcher,
        eventClass: Class<T>,
        onEvent: (event: T) -> Unit,
        onFail: ((exception: Throwable) -> Unit)? = null
    ) {
        val subscriber = Subscriber(key, dispatcher, eventClass, onEvent, onFail)
        subscribers.add(subscriber)
        stickyEvents.values.filter { eventClass.isInstance(it) }.forEach { deliver(subscriber, it, 0) }
    }

    /**
     * Delivers the event, after delayTime ms, to every subscriber of its class that is still
     * registered by then.
     */
    fun post(event: Any, delayTime: Long = 0) {
        subscribers.filter { it.eventClass.isInstance(event) }.forEach { deliver(it, event, delayTime) }
    }

    /**
     * Keeps the event as its class's sticky event and posts it.
     */
    fun postSticky(event: Any) {
        stickyEvents[event.javaClass] = event
        post(event)
    }

    fun unregister(key: String) {
        subscribers.removeAll { it.key == key }
    }

    fun unregisterAllEvents() {
        subscribers.clear()
    }

    /**
     * Runs the subscriber's onEvent on its dispatcher; an exception goes to its onFail, or is
     * thrown on when it has none.
     */
    private fun <T> deliver(subscriber: Subscriber<T>, event: Any, delayTime: Long) {
        scope.launch(subscriber.dispatcher) {
            if (delayTime > 0) {
                delay(delayTime)
            }
            if (!subscribers.contains(subscriber)) {
                return@launch
            }
            try {
                subscriber.onEvent(subscriber.eventClass.cast(event))
            } catch (e: Exception) {
                subscriber.onFail?.invoke(e) ?: throw e
            }
        }
    }
}

/**
 * 封装Event Bus，方便使用
 */
val UI: CoroutineDispatcher = Dispatchers.Main

/**
 * Keyed by the class simple name, so all instances of this Activity share one key; handlers run on
 * Main.
 */
fun <T> Activity.registerEvent(eventClass: Class<T>, eventSuccess: (event: T) -> Unit, eventFail: ((exception: Throwable) -> Unit)? = null) {
    EventBus.register(this.javaClass.simpleName, UI, eventClass, eventSuccess, eventFail)
}

fun <T> Activity.registerStickyEvent(eventClass: Class<T>, eventSuccess: (event: T) -> Unit, eventFail: ((exception: Throwable) -> Unit)? = null) {
    EventBus.registerSticky(this.javaClass.simpleName, UI, eventClass, eventSuccess, eventFail)
}

fun Activity.postEvent(event: Any, delayTime: Long = 0) {
    EventBus.post(event, delayTime)
}

fun Activity.postStickyEvent(event: Any) {
    EventBus.postSticky(event)
}

/**
 * Drops every subscription under this class name, including other live instances.
 */
fun Activity.unregisterEvents() {
    EventBus.unregister(this.javaClass.simpleName)
}

/**
 * Clears all owners' subscriptions, not only this Activity's.
 */
fun Activity.unregisterAllEvents() {
    EventBus.unregisterAllEvents()
}

fun <T> Fragment.registerEvent(eventClass: Class<T>, eventSuccess: (event: T) -> Unit, eventFail: ((exception: Throwable) -> Unit)? = null) {
    EventBus.register(this.javaClass.simpleName, UI, eventClass, eventSuccess, eventFail)
}

/**
 * registerEvent for the event class named as the type argument: registerEvent<WXShareEvent> { }.
 */
inline fun <reified T> Activity.registerEvent(noinline eventSuccess: (event: T) -> Unit) {
    registerEvent(T::class.java, eventSuccess)
}
