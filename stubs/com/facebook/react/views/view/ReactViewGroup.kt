// Stand-in for React Native's ReactViewGroup (its native runtime cannot load on a JVM): a plain
// view group that lays its children out in a frame.
package com.facebook.react.views.view

import android.content.Context
import android.widget.FrameLayout

open class ReactViewGroup(context: Context) : FrameLayout(context)
