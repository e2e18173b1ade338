/*
 * Main screen that applies a saved language, opens the add and delete contact screens, launches
 * imo and shows how many numbers have been added. The language code lives in a private
 * SharedPreferences file: onCreate reads it to set the locale, and a menu choice stores a new
 * code, updates the configuration and restarts through the splash screen. On Android M and above
 * the delete screen waits for the READ_CONTACTS runtime permission and opens from
 * onRequestPermissionsResult. Each button or language action also reports an analytics event
 * through the base class.
 */
package com.bellenix.newimofriends.ui

import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.bellenix.newimofriends.R
import com.bellenix.newimofriends.common.getSequenceNumber
import com.bellenix.newimofriends.common.openImo
import kotlinx.android.synthetic.main.activity_dashboard.*
import java.util.Locale

class DashboardActivity : BaseAppCompactActivity() {
    private val LOG_TAG = "Dashboard"

    private var prefs: SharedPreferences? = null
    private val PREFS_FILENAME = "com.bellenix.newimofriends.prefs"
    private val LANGUAGE_CODE = "language_code"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)

        // This must run before getLang, which force-unwraps prefs.
        prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE)
        val languageToLoad = getLang()
        // An empty string is the default when nothing was saved, and it keeps the device locale.
        if(languageToLoad!!.isNotEmpty()){
            val locale = Locale(languageToLoad)
            val config = resources.configuration
            config.locale = locale
            resources.updateConfiguration(config, resources.displayMetrics)
        }

        addButton.setOnClickListener {
            startAddView()
        }

        deleteButton.setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Request code 102 is checked again in onRequestPermissionsResult, and the delete
                // screen opens only from there.
                requestPermissions (arrayOf(android.Manifest.permission.READ_CONTACTS), 102)

            }else{
                // Before M, permissions are granted at install, so the screen opens directly.
                startDeleteView()
            }
        }

        open_imo.setOnClickListener {
            openImo(this, packageManager)
            sendLogForAnalysis(LOG_TAG, "OPEN_IMO_BUTTON")
        }

    }

    private fun startDeleteView() {
        val showDel = Intent(this, DeleteContactActivity::class.java)
        this.startActivity(showDel)
        sendLogForAnalysis(LOG_TAG, "DELETE_BUTTON")
    }

    private fun startAddView(){
        val intent = Intent(this, AddContactActivity::class.java)
        this.startActivity(intent)
        sendLogForAnalysis(LOG_TAG, "ADD_BUTTON")
    }

    override fun onResume() {
        super.onResume()
        // The count is read in onResume so it is current again after returning from another
        // screen.
        val seqNum = getSequenceNumber(this)
        total_message.text = String.format(getString(R.string.total_added), seqNum)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        when (item.itemId) {
            R.id.action_en -> this.setLocale("en")
            R.id.action_es -> this.setLocale("es")
            R.id.action_pt -> this.setLocale("pt")
            R.id.action_th -> this.setLocale("th")
            R.id.action_bn -> this.setLocale("bn")
            R.id.action_vi -> this.setLocale("vi")
            R.id.action_ms -> this.setLocale("ms")
        }

        // Both matched and unmatched items are passed on to the superclass afterwards.
        return super.onOptionsItemSelected(item)
    }

    private fun setLocale(lang: String) {
        sendLogForAnalysis(LOG_TAG, "LANG_$lang")
        setLang(lang)

        val locale = Locale(lang)
        val config = resources.configuration
        config.locale = locale
        resources.updateConfiguration(config, resources.displayMetrics)

        // Restarting from the splash screen rebuilds the UI so that strings load in the new
        // locale.
        val intent = Intent(this, SplashScreenActivity::class.java)
        this.startActivity(intent)
        this.finish()
    }

    private fun setLang(lang: String) {
        val editor = prefs!!.edit()
        editor.putString(LANGUAGE_CODE, lang)
        editor.apply()
    }

    private fun getLang(): String? {
        return prefs!!.getString(LANGUAGE_CODE, "")
    }

    override fun onRequestPermissionsResult(
            requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        // A denied or cancelled request, which gives empty results, leaves the user on the
        // dashboard.
        if (requestCode == 102 && grantResults.isNotEmpty()
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startDeleteView()
        }
    }
}
