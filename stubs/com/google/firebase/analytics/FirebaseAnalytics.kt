// Stand-in for Firebase's analytics client, which is not served: it writes each event to the log.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    fun logEvent(name: String, params: Bundle?) {
        // Only logs here; the real client uploads events to Firebase.
        Log.i("FirebaseAnalytics", "$name $params")
    }

    companion object {
        fun getInstance(context: Context) = FirebaseAnalytics()
    }
}
