/*
 * Sends named events with string parameters to Firebase Analytics and mirrors each one as a
 * Crashlytics log line. It also passes user IDs, custom keys and errors to Crashlytics. init keeps
 * an Analytics instance that only setUserId uses. logEvent gets its own instance from the Context
 * it is given, so events do not depend on init having run.
 */
package ru.peldetra.autoservice

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * AnalyticsHelper: события в Firebase Analytics, ключи и ошибки в Crashlytics.
 */
object AnalyticsHelper {

    private var analytics: FirebaseAnalytics? = null

    fun init(context: Context) {
        analytics = FirebaseAnalytics.getInstance(context)
    }

    fun logEvent(context: Context, name: String, params: Map<String, String>) {
        val bundle = Bundle()
        params.forEach { (key, value) -> bundle.putString(key, value) }
        FirebaseAnalytics.getInstance(context).logEvent(name, bundle)
        // The breadcrumb is the event name followed by the map's toString, e.g. logTrialExpired
        // with 11 gives "trial_expired {trial_days=11}".
        FirebaseCrashlytics.getInstance().log("$name $params")
    }

    fun logAppOpen(context: Context) = logEvent(context, "app_open", emptyMap())

    fun logTrialExpired(context: Context, trialDays: Int) =
        logEvent(context, "trial_expired", mapOf("trial_days" to trialDays.toString()))

    fun logPushOpened(context: Context, pushType: String) =
        logEvent(context, "push_opened", mapOf("push_type" to pushType))

    fun logLogin(context: Context, method: String) = logEvent(context, "login", mapOf("method" to method))

    fun logSubscription(context: Context, productId: String, value: Double) =
        logEvent(context, "purchase", mapOf("item_id" to productId, "value" to value.toString()))

    fun setCustomKey(key: String, value: String) = FirebaseCrashlytics.getInstance().setCustomKey(key, value)

    fun setUserId(userId: String) {
        // Before init this call is skipped with no error, while Crashlytics still gets the ID.
        analytics?.setUserId(userId)
        FirebaseCrashlytics.getInstance().setUserId(userId)
    }

    fun recordError(throwable: Throwable, message: String) {
        FirebaseCrashlytics.getInstance().log(message)
        FirebaseCrashlytics.getInstance().recordException(throwable)
    }
}
