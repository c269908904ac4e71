/*
 * Robolectric test of app start-up: the manifest's launcher must be the splash screen, which opens
 * the main screen after its delay and finishes, while a splash left with back opens nothing. The
 * main screen is then started from that intent and its state printed.
 */
package peltelin.app

import android.app.Activity
import android.os.Looper.getMainLooper
import android.webkit.WebView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    /** The app's start: the manifest's launcher, then what it opens, with stubs/ as the native library folder. */
    @Test
    fun launcherShowsSplashThenOpensMainActivity() {
        val app = RuntimeEnvironment.getApplication()
        // Set before any activity starts, so the main screen opened at the end can run its native
        // component and log under tag 11.
        app.applicationInfo.nativeLibraryDir = File("stubs").absolutePath
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val splash = Robolectric.buildActivity(launcher, launch).setup().get()
        assertTrue(splash is SplashActivity)

        // A second splash, left with back and destroyed before its delay ends.
        val left = Robolectric.buildActivity(SplashActivity::class.java).setup()
        @Suppress("DEPRECATION")
        left.get().onBackPressed()
        left.pause().stop().destroy()

        // At 2800 ms nothing has started; 200 ms more, 3000 ms in all, starts the main screen.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2800))
        assertNull(shadowOf(splash).peekNextStartedActivity())
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)
        assertNull("a splash left early opens nothing", shadowOf(left.get()).nextStartedActivity)

        val main = startMainActivity(next)
        idleUntil { ShadowLog.getLogsForTag("11").isNotEmpty() }
        // Printed for reading in the test output; nothing here is asserted.
        println("Activity: ${main.javaClass.name}")
        println("Loaded URL: ${shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl}")
        println("Dialog: ${dialogText()}")
        println("Native component: ${ShadowLog.getLogsForTag("11").single().msg.trim()}")
    }
}
