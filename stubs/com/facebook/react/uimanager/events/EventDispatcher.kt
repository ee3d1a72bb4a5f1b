// Stand-in for React Native's event dispatcher (its native runtime cannot load on a JVM): hands view
// events to the JS side of the React host.
package com.facebook.react.uimanager.events

import com.facebook.react.ReactHost

class EventDispatcher(private val host: ReactHost) {
  fun dispatchEvent(viewTag: Int, eventName: String, payload: Any?) {
    host.emit(eventName, mapOf("target" to viewTag.toDouble(), "payload" to payload))
  }
}
