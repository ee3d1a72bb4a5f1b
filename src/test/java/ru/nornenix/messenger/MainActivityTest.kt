/*
 * Starts MainActivity under Robolectric and checks the React and Expo wiring. That covers the new
 * architecture with Fabric, lifecycle dispatcher and splash screen registration, the main root
 * view, the module names in order, and configuration changes forwarded to Expo.
 */
package ru.nornenix.messenger

import android.content.res.Configuration
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.nornenix.host
import ru.nornenix.js
import ru.nornenix.pressBack
import ru.nornenix.start

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startOpensMainWithEveryExpoModule() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
        assertTrue(DefaultNewArchitectureEntryPoint.fabricEnabled)
        assertSame(app, ApplicationLifecycleDispatcher.application)
        assertSame(activity, SplashScreenManager.registeredActivity)
        assertEquals("main", host.rootView!!.moduleName)
        assertTrue(host.rootView!!.isAttachedToWindow)
        // Names appear in the order ExpoModulesPackageList gives the classes, with
        // SystemBarsAppearanceModule registered as GdSystemBars.
        assertEquals(
            listOf("GdCalls", "GdDownloads", "GdReadNotifications", "GdSystemBars", "GdVoice", "GdMenuPopup"),
            host.modules.keys.toList(),
        )
        assertEquals(false, js("GdCalls", "isCallActivity"))

        val configuration = Configuration(app.resources.configuration)
        // The very Configuration object passed in must reach the dispatcher.
        app.onConfigurationChanged(configuration)
        assertSame(configuration, ApplicationLifecycleDispatcher.configuration)
    }

    @Test
    fun backGoesThroughReactAndFinishes() {
        val activity = start(MainActivity::class.java)

        // Back first reaches JS as hardwareBackPress, and the activity still finishes afterwards.
        pressBack(activity)

        assertEquals("hardwareBackPress", host.jsEvents.last().first)
        assertTrue(activity.isFinishing)
    }
}
