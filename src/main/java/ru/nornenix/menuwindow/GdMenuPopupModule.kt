/*
 * Registers the GdMenuPopup native view for the JS side, with an onRequestClose event. React's
 * child management is routed to the view's popup content instead of the view's own children.
 */
package ru.nornenix.menuwindow

import android.view.View
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class GdMenuPopupModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("GdMenuPopup")

        View(GdMenuPopupView::class) {
            Events("onRequestClose")

            // The children live in the popup's own window, not in the host view.
            GroupView<GdMenuPopupView> {
                // All five handlers go through the content methods, so React's counts and indices
                // refer to the popup's children.
                AddChildView { parent, child: View, index -> parent.addContent(child, index) }
                GetChildCount { parent -> parent.contentCount() }
                GetChildViewAt { parent, index -> parent.contentAt(index) }
                RemoveChildView { parent, child: View -> parent.removeContent(child) }
                RemoveChildViewAt { parent, index -> parent.removeContentAt(index) }
            }
        }
    }
}
