package ru.nornenix.calls

import android.content.Context
import android.content.pm.PackageManager

/**
 * Whether video can go on while the app is in the background: picture-in-picture offered by the
 * system.
 */
object GdVideoBackground {
    @Volatile private var context: Context? = null

    fun register(context: Context) {
        this.context = context.applicationContext
    }

    /** False until [register] has run. */
    fun isSupported(): Boolean =
        context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) == true
}
