package ru.peldetra.autoservice

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The app's start with Robolectric as its host: plays the launcher's part and prints what the
 * screen shows. Run by name (see README); surefire's default includes skip it.
 */
@RunWith(RobolectricTestRunner::class)
class LauncherExample {

    @Test
    fun start() {
        val server = startServer()
        val app = app()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launched = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launched, intent).setup().get()
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()

        val next = shadowOf(activity).nextStartedActivity
        println("Activity in front: ${next?.component?.className ?: activity.javaClass.name}")
        println("Last toast: ${ShadowToast.getTextOfLatestToast()}")
        val webView = activity.findViewById<WebView>(R.id.webview)
        println("WebView loaded: ${webView?.let { shadowOf(it).lastLoadedUrl }}")
        server.stop()
    }
}
