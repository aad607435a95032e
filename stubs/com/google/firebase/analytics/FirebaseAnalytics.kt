// Stand-in for Firebase Analytics, which no registry here serves: it sends nothing and writes each
// event and user id it receives to android.util.Log under the tag "FirebaseAnalytics".
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    fun logEvent(name: String, params: Bundle?) {
        val text = params?.keySet()?.sorted()?.joinToString(", ") { "$it=${params.get(it)}" }.orEmpty()
        Log.i(TAG, "event $name {$text}")
    }

    fun setUserId(id: String?) {
        Log.i(TAG, "user id $id")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
