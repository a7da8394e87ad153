package com.zentador.puliapp.utils.eventbus

import android.app.Activity

import androidx.fragment.app.Fragment

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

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
