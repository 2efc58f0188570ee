// Stand-in for the host IDE's API: Topic, MessageBus (the application's bus also reaches the projects'), MessageBusConnection.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(private val displayName: String, val listenerClass: Class<L>) {
  override fun toString() = displayName

  companion object {
    fun <L : Any> create(displayName: String, listenerClass: Class<L>) = Topic(displayName, listenerClass)
  }
}

// descriptorListeners: the descriptor's listeners for a listener class, created once per bus.
class MessageBus internal constructor(private val parent: MessageBus?, private val descriptorListeners: (Class<*>) -> List<Any>) {
  private val children = CopyOnWriteArrayList<MessageBus>()
  internal val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()
  private val created = HashMap<Class<*>, List<Any>>()

  init {
    parent?.children?.add(this)
  }

  fun connect() = MessageBusConnection(this)

  fun connect(parentDisposable: Disposable) = connect().also { Disposer.register(parentDisposable, it) }

  // A proxy calling every subscriber: the descriptor's listeners first, then the connections', then the child buses'.
  @Suppress("UNCHECKED_CAST")
  fun <L : Any> syncPublisher(topic: Topic<L>): L =
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass), InvocationHandler { _, method, args ->
      if (method.declaringClass == Any::class.java) return@InvocationHandler method.invoke(topic, *args.orEmpty())
      for (listener in listeners(topic)) {
        try {
          method.invoke(listener, *args.orEmpty())
        }
        catch (e: InvocationTargetException) {
          // In this stub, the first listener that throws stops delivery, so later subscribers are
          // not called. The platform's bus still calls the remaining subscribers before it
          // rethrows.
          throw e.targetException
        }
      }
      null
    }) as L

  private fun listeners(topic: Topic<*>): List<Any> =
    synchronized(created) { created.getOrPut(topic.listenerClass) { descriptorListeners(topic.listenerClass) } } +
    subscriptions.filter { it.first == topic }.map { it.second } + children.flatMap { it.listeners(topic) }

  internal fun dispose() {
    parent?.children?.remove(this)
  }
}

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
  private val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    val subscription = topic to handler
    subscriptions += subscription
    bus.subscriptions += subscription
  }

  fun disconnect() {
    bus.subscriptions -= subscriptions.toSet()
    subscriptions.clear()
  }

  override fun dispose() = disconnect()
}
