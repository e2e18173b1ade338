// Stand-in for Facebook's analytics client, whose SDK needs a registered app id and its servers:
// it writes each event to the log.
package com.facebook.appevents

import android.content.Context
import android.util.Log

class AppEventsLogger private constructor() {
    fun logEvent(eventName: String) {
        // Only logs here; the real SDK sends events to Facebook.
        Log.i("AppEventsLogger", eventName)
    }

    companion object {
        fun newLogger(context: Context) = AppEventsLogger()
    }
}
