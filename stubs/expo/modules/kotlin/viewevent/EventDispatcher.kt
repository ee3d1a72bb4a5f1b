// Stand-in for Expo's view events (React Native's and Expo's native runtime cannot load on a JVM):
// `val onEvent by EventDispatcher<T>()`, called with a payload, sends the event to JS.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class EventDispatcher<T> {
  operator fun getValue(thisRef: ExpoView, property: KProperty<*>) = ViewEvent<T>(thisRef, property.name)
}

class ViewEvent<T>(private val view: ExpoView, private val name: String) {
  operator fun invoke(payload: T) {
    view.appContext.eventDispatcher.dispatchEvent(view.id, name, payload.takeUnless { it == Unit })
  }
}
