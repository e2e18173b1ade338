/*
 * Shows the splash layout and, one second later, starts DashboardActivity from a callback posted
 * on handler, then finishes itself. checkAndStartActivity only forwards to navigateToDashboard.
 */
package com.bellenix.newimofriends.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

import com.bellenix.newimofriends.R

class SplashScreenActivity : BaseAppCompactActivity(), ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * The same Handler instance must be used in onDestroy so the posted callback can be removed.
     */
    private val handler = Handler()

     override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)
        checkAndStartActivity()
    }

     private fun checkAndStartActivity() {
            navigateToDashboard()

    }

    /**
     * Navigate to dashboard
     */
    private fun navigateToDashboard() {
        val delay = 1000L // 1 second

        handler.postDelayed({
            val intent = Intent(this@SplashScreenActivity, DashboardActivity::class.java)
            // Not passing any bundle
            ContextCompat.startActivity(this@SplashScreenActivity, intent, null)
            // finishAfterTransition is followed by a direct finish, and the log is sent after both
            // have been requested.
            ActivityCompat.finishAfterTransition(this@SplashScreenActivity)
            this@SplashScreenActivity.finish()
            sendLogForAnalysis("Splash", "Navigate_Dashboard")
        }, delay)
    }

    override fun onDestroy() {
        // Closing the splash before the delay ends cancels the pending start of the dashboard.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

}
