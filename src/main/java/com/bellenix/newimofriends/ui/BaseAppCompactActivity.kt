/*
 * Base activity that creates Facebook and Firebase loggers in onCreate and lets subclasses send
 * one tag and message pair to both through sendLogForAnalysis. Both loggers are lateinit, so a
 * subclass must call super.onCreate before it logs anything.
 */
package com.bellenix.newimofriends.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics

abstract class BaseAppCompactActivity : AppCompatActivity(){

    private lateinit var logger: AppEventsLogger
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        logger = AppEventsLogger.newLogger(this)
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
    }

    fun sendLogForAnalysis(tag: String, message: String){
        var event = "${tag}_${message}"
        // Names of 40 or more characters are cut to 39; "Dashboard_OPEN_IMO_BUTTON" has 25 and is
        // sent whole.
        if(event.length < 40){
            logger.logEvent(event)
        }else{
            logger.logEvent(event.substring(0, 39))
        }

        //Firebase Analytics
        val bundle = Bundle()
        bundle.putString("message", message)
        bundle.putString("activity", tag)
        mFirebaseAnalytics.logEvent("${tag}_event", bundle)

    }
}
