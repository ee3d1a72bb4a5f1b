/*
 * Hosts this view's React children in a separate full-screen PopupWindow instead of its own
 * layout, and turns the system back gesture into an onRequestClose event. Children added through
 * addContent and the other content methods go into the PopupContent root, which the popup shows.
 * Attaching to a window schedules the popup to show and registers a back callback on the current
 * activity. Detaching calls dismiss, which unregisters that callback and closes the popup.
 */
package ru.nornenix.menuwindow

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcherOwner

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView

class GdMenuPopupView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
    /**
     * Root view of the popup window; React children live here, not in this view.
     */
    private val content = PopupContent(context)

    /**
     * Used only below API 33; it is created enabled, added in registerBack and removed in dismiss.
     */
    private val legacyBackCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            onRequestClose(Unit)
        }
    }

    private var backCallback: OnBackInvokedCallback? = null
    private var backDispatcher: OnBackInvokedDispatcher? = null
    /**
     * Stops a second registration; only dismiss resets it.
     */
    private var backRegistered = false
    val onRequestClose by EventDispatcher<Unit>()

    /**
     * The popup is not focusable, so key input stays with the activity window, which is why back
     * handling is registered on the activity.
     */
    private val popup = PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false).apply {
        inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
        // Lets the popup window extend past the screen bounds instead of being clipped to them.
        isClippingEnabled = false
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    override fun setId(id: Int) {
        super.setId(id)
        // Gives the popup's content view the same id as this view.
        content.setId(id)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Deferred to a later message-loop pass; the checks run again then, so a detach in between
        // or an already-showing popup skips showing it.
        post {
            if (isAttachedToWindow && !popup.isShowing) {
                // Anchored at the top-left of this view's window with offset 0,0 and MATCH_PARENT
                // size, so it covers the whole window.
                popup.showAtLocation(rootView, Gravity.TOP or Gravity.START, 0, 0)
                registerBack()
            }
        }
    }

    override fun onDetachedFromWindow() {
        // Without this the popup window and back callback would outlive the view.
        dismiss()
        super.onDetachedFromWindow()
    }

    private fun registerBack() {
        if (backRegistered) return
        // With no current activity, nothing is registered and backRegistered stays false.
        val activity = appContext.currentActivity ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val callback = OnBackInvokedCallback { onRequestClose(Unit) }
            backCallback = callback
            backDispatcher = activity.onBackInvokedDispatcher
            // PRIORITY_OVERLAY ranks above default-priority callbacks, so this callback gets back
            // first.
            activity.onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_OVERLAY, callback,
            )
        } else {
            val owner = activity as? OnBackPressedDispatcherOwner
            owner?.onBackPressedDispatcher?.addCallback(legacyBackCallback)
        }
        backRegistered = true
    }

    /**
     * Can be called more than once: backRegistered gates the unregistering, and dismissing a popup
     * that is not showing does nothing.
     */
    fun dismiss() {
        if (backRegistered) {
            // Unregisters from the activity it was registered on, even when another one is current
            // now.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                backCallback?.let { callback ->
                    backDispatcher?.unregisterOnBackInvokedCallback(callback)
                }
                backCallback = null
                backDispatcher = null
            } else {
                legacyBackCallback.remove()
            }
            backRegistered = false
        }
        popup.dismiss()
    }

    /**
     * These forward child management to the popup content with ViewGroup index rules.
     */
    fun addContent(child: View, index: Int) { content.addView(child, index) }
    fun removeContent(child: View) { content.removeView(child) }
    fun removeContentAt(index: Int) { content.removeViewAt(index) }
    fun contentCount(): Int = content.childCount
    fun contentAt(index: Int): View = content.getChildAt(index)
}
