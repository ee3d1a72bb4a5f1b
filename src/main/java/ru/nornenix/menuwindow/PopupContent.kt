/*
 * Serves as the root view of the popup window and forwards its touches to React through its own
 * JSTouchDispatcher. The popup lives in its own window, so the app's main React root never sees
 * these events.
 */
package ru.nornenix.menuwindow

import android.content.Context
import android.view.MotionEvent
import android.view.View

import com.facebook.react.uimanager.JSTouchDispatcher
import com.facebook.react.uimanager.RootView
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.views.view.ReactViewGroup

internal class PopupContent(context: Context) : ReactViewGroup(context), RootView {
    /**
     * Throws ClassCastException unless the context is a ThemedReactContext.
     */
    private val reactContext = context as ThemedReactContext
    private val touchDispatcher = JSTouchDispatcher(this)

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // Sees every event before children do; it returns super's answer, so children still get
        // the touch.
        UIManagerHelper.getEventDispatcher(reactContext)?.let { touchDispatcher.handleTouchEvent(event, it, reactContext) }
        return super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        UIManagerHelper.getEventDispatcher(reactContext)?.let { touchDispatcher.handleTouchEvent(event, it, reactContext) }
        super.onTouchEvent(event)
        // Returning true keeps the rest of the gesture coming here even when no child handles it.
        return true
    }

    /**
     * Lets JS cancel its touch once a native child takes over the gesture.
     */
    override fun onChildStartedNativeGesture(childView: View?, ev: MotionEvent) {
        val dispatcher = UIManagerHelper.getEventDispatcher(reactContext)
        dispatcher?.let { touchDispatcher.onChildStartedNativeGesture(ev, it, reactContext) }
    }

    override fun onChildEndedNativeGesture(childView: View, ev: MotionEvent) {
        UIManagerHelper.getEventDispatcher(reactContext)?.let { dispatcher -> touchDispatcher.onChildEndedNativeGesture(ev, dispatcher) }
    }

    /**
     * A no-op, so children can never turn off onInterceptTouchEvent, where touches are forwarded
     * to JS.
     */
    override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) = Unit

    override fun handleException(t: Throwable) {
        // Wraps the error and sends it to the app-level React exception handler.
        reactContext.reactApplicationContext.handleException(RuntimeException(t))
    }
}
