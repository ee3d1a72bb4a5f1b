// Stand-in for React Native's UI manager types (its native runtime cannot load on a JVM): root views,
// the themed context views are created with, view managers, and touches sent to JS as events.
package com.facebook.react.uimanager

import android.content.Context
import android.content.ContextWrapper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.events.EventDispatcher

interface RootView {
  fun onChildStartedNativeGesture(childView: View?, ev: MotionEvent)
  fun onChildEndedNativeGesture(childView: View, ev: MotionEvent)
  fun handleException(t: Throwable)
}

class ThemedReactContext(val reactApplicationContext: ReactApplicationContext, base: Context) : ContextWrapper(base)

object UIManagerHelper {
  fun getEventDispatcher(context: ThemedReactContext): EventDispatcher? = context.reactApplicationContext.eventDispatcher
}

interface ViewManager<T : View> {
  fun createView(context: ThemedReactContext): T
  fun addView(parent: View, child: View, index: Int)
}

class JSTouchDispatcher(private val root: ViewGroup) {
  private var gestureStarted = false

  fun handleTouchEvent(ev: MotionEvent, dispatcher: EventDispatcher, reactContext: ThemedReactContext) {
    val type = when (ev.actionMasked) {
      MotionEvent.ACTION_DOWN -> "topTouchStart".also { gestureStarted = true }
      MotionEvent.ACTION_MOVE -> "topTouchMove"
      MotionEvent.ACTION_UP -> "topTouchEnd".also { gestureStarted = false }
      MotionEvent.ACTION_CANCEL -> "topTouchCancel".also { gestureStarted = false }
      else -> return
    }
    // A gesture a child took over natively is not reported to JS again.
    if (type == "topTouchMove" && !gestureStarted) return
    dispatcher.dispatchEvent(root.id, type, mapOf("x" to ev.x.toDouble(), "y" to ev.y.toDouble()))
  }

  fun onChildStartedNativeGesture(ev: MotionEvent, dispatcher: EventDispatcher, reactContext: ThemedReactContext) {
    if (!gestureStarted) return
    dispatcher.dispatchEvent(root.id, "topTouchCancel", mapOf("x" to ev.x.toDouble(), "y" to ev.y.toDouble()))
    gestureStarted = false
  }

  fun onChildEndedNativeGesture(ev: MotionEvent, dispatcher: EventDispatcher) = Unit
}
