package ru.peldetra.autoservice

import android.app.Application
import android.os.Looper
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import subscriptionserver.SubscriptionServer

const val DEVICE_ID = "device-1"

fun app(): Application = RuntimeEnvironment.getApplication()

/** Starts the subscription server stand-in and points the app at it, with a fixed ANDROID_ID. */
fun startServer(): SubscriptionServer {
    val server = SubscriptionServer().start()
    app().getSharedPreferences("autoservice_prefs", 0).edit().putString("api_url", server.apiUrl).commit()
    Settings.Secure.putString(app().contentResolver, Settings.Secure.ANDROID_ID, DEVICE_ID)
    return server
}

/** Trial started [days] days ago. */
fun trialStarted(days: Long) {
    app().getSharedPreferences("trial_prefs", 0).edit()
        .putLong("first_launch_time", System.currentTimeMillis() - days * 24 * 3600 * 1000).commit()
}

/** Runs the main looper until [done] holds: background replies post to it. */
fun waitFor(done: () -> Boolean) {
    repeat(100) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(50)
    }
    throw AssertionError("timed out")
}
