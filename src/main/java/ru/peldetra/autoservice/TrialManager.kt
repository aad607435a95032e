/*
 * Tracks a time-limited trial and a subscription in private shared preferences to decide whether
 * the app may be used. recordFirstLaunch starts the trial clock, and getDaysRemaining measures
 * from that stored time. canUseApp, isTrialExpired and getStatusText combine that with
 * isSubscribed, which accepts either a permanent flag or an expiry timestamp in the future.
 */
package ru.peldetra.autoservice

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.TimeUnit

class TrialManager(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    companion object {
        private const val PREFS_NAME = "trial_prefs"
        private const val KEY_FIRST_LAUNCH = "first_launch_time"
        private const val KEY_IS_SUBSCRIBED = "is_subscribed"
        private const val KEY_SUBSCRIPTION_TYPE = "subscription_type" // e.g. "trial", "lifetime"
        private const val KEY_SUBSCRIPTION_EXPIRES = "subscription_expires"
        private const val KEY_TRIAL_SHOWN_COUNT = "trial_shown_count"
        // 864000000 ms is 10 days, which matches the 10 days reported before any launch is
        // recorded.
        private const val TRIAL_DURATION_MS = 864000000L
    }

    // Запустить отсчёт триала при первом открытии
    fun recordFirstLaunch() {
        // A stored 0 means no launch has been recorded yet, so later calls keep the first
        // timestamp.
        if (prefs.getLong(KEY_FIRST_LAUNCH, 0L) == 0L) {
            prefs.edit().putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis()).apply()
        }
    }

    fun getFirstLaunchTime(): Long = prefs.getLong(KEY_FIRST_LAUNCH, 0L)

    // Сколько дней осталось в триале
    fun getDaysRemaining(): Int {
        val firstLaunch = getFirstLaunchTime()
        if (firstLaunch == 0L) return 10
        val elapsed = System.currentTimeMillis() - firstLaunch
        val remaining = TRIAL_DURATION_MS - elapsed
        // Partial days round up: with 1.5 days left, toDays gives 1 and 2 is returned, so a trial
        // that has just started reports 10.
        return if (remaining <= 0) 0 else TimeUnit.MILLISECONDS.toDays(remaining).toInt() + 1
    }

    fun isTrialActive(): Boolean = getDaysRemaining() > 0

    fun isTrialExpired(): Boolean = !isTrialActive() && !isSubscribed()

    // Подписка
    fun isSubscribed(): Boolean {
        // The flag covers permanent subscriptions; otherwise an expiry later than now counts as
        // active.
        if (prefs.getBoolean(KEY_IS_SUBSCRIBED, false)) return true
        val expires = prefs.getLong(KEY_SUBSCRIPTION_EXPIRES, 0L)
        return expires > System.currentTimeMillis()
    }

    fun setSubscribed(subscribed: Boolean, type: String = "lifetime", expiresAt: Long = 0L) {
        // The flag is stored only for a subscription with no expiry; a dated one relies on the
        // expiry alone.
        prefs.edit()
            .putBoolean(KEY_IS_SUBSCRIBED, subscribed && expiresAt == 0L)
            .putString(KEY_SUBSCRIPTION_TYPE, type)
            .putLong(KEY_SUBSCRIPTION_EXPIRES, expiresAt)
            .apply()
    }

    fun getSubscriptionType(): String = prefs.getString(KEY_SUBSCRIPTION_TYPE, "trial") ?: "trial"

    // Может ли пользователь пользоваться приложением
    fun canUseApp(): Boolean = isTrialActive() || isSubscribed()

    // Статусная строка для UI
    fun getStatusText(): String {
        return when {
            // Checked before the trial so that subscribers never see a countdown.
            isSubscribed() -> "Подписка активна"
            isTrialActive() -> "Тестовый период: ${getDaysRemaining()} дн."
            else -> "Тестовый период истёк"
        }
    }

    fun incrementPaywallShown() {
        val count = prefs.getInt(KEY_TRIAL_SHOWN_COUNT, 0)
        prefs.edit().putInt(KEY_TRIAL_SHOWN_COUNT, count + 1).apply()
    }

    fun getPaywallShownCount(): Int = prefs.getInt(KEY_TRIAL_SHOWN_COUNT, 0)
}
