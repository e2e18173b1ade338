/*
 * Helpers shared by screens: a running count of added contacts in private shared preferences, the
 * user's country from the telephony service, hiding the soft keyboard, and opening imo. The two
 * sequence functions use the same key, so a caller reads the count, adds contacts, then stores the
 * new total.
 */
package com.bellenix.newimofriends.common

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.telephony.TelephonyManager
import android.view.View
import android.view.inputmethod.InputMethodManager

private const val PREFS_FILENAME = "com.bellenix.newimofriends.prefs"
private const val SEQUENCE = "sequence"
private const val IMO_PACKAGE = "com.imo.android.imoim"

/**
 * The number that the next added contact's name carries; 0 before any was added.
 */
fun getSequenceNumber(context: Context): Int {
    return context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE).getInt(SEQUENCE, 0)
}

fun setSequenceForContact(context: Context, sequence: Int) {
    // apply writes to disk later, but the in-memory preferences change at once, so an immediate
    // getSequenceNumber already sees the new value.
    context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE).edit().putInt(SEQUENCE, sequence).apply()
}

/**
 * The ISO country code of the SIM, else of the network, else null.
 */
fun getUserCountry(context: Context): String? {
    val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    val sim = manager.simCountryIso
    if (!sim.isNullOrEmpty()) return sim
    val network = manager.networkCountryIso
    return if (network.isNullOrEmpty()) null else network
}

fun View.hideKeyboard() {
    val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    manager.hideSoftInputFromWindow(windowToken, 0)
}

/**
 * Starts the imo app when it is installed, else opens its store page.
 */
fun openImo(context: Context, packageManager: PackageManager) {
    // getLaunchIntentForPackage gives null when the package is missing or has no launcher
    // activity, which selects the market intent.
    val intent = packageManager.getLaunchIntentForPackage(IMO_PACKAGE)
            ?: Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$IMO_PACKAGE"))
    context.startActivity(intent)
}
