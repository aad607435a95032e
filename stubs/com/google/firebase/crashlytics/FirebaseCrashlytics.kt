// Stand-in for Firebase Crashlytics, which no registry here serves: it sends nothing and writes
// each custom key, message, exception and user id it receives to android.util.Log under the tag
// "FirebaseCrashlytics".
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {

    fun setCustomKey(key: String, value: String) {
        Log.i(TAG, "key $key=$value")
    }

    fun log(message: String) {
        Log.i(TAG, "log $message")
    }

    fun recordException(throwable: Throwable) {
        Log.w(TAG, "exception $throwable")
    }

    fun setUserId(id: String) {
        Log.i(TAG, "user id $id")
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
