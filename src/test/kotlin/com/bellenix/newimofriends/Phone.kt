/*
 * Helper shared by all tests and Start: setUp resets the phone, open, launch, next and start build
 * activities from the intents the app fires, allow answers permission requests, and texts, dialog
 * and dialogTexts read what is shown. Control follows Robolectric's record of started activities:
 * a screen calls startActivity, then next takes that intent and builds its target. Background work
 * is awaited by polling in waitUntil, which also advances the main looper so posted results
 * arrive.
 */
package com.bellenix.newimofriends

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.ContactsContract
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.android.providers.contacts.ContactsProvider
import com.bellenix.newimofriends.db.AppDataBase
import com.bellenix.newimofriends.lib.SingleSpinner
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The phone's and the user's part that the start and the tests share: the contacts provider,
 * launching and following screens, permission answers, taps, and letting time pass.
 */
object Phone {
    val app: android.app.Application get() = RuntimeEnvironment.getApplication()

    /**
     * A phone with a SIM from Bangladesh and the app newly installed: its contacts provider
     * registered, and no database instance left from an earlier test, as a new process has none.
     */
    fun setUp() {
        // getUserCountry reads the SIM country first, so the app sees bd.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("bd")
        // Registers ContactsProvider under the contacts authority, so the app's resolver calls
        // reach it.
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        // The Room instance is held statically and would otherwise carry over a database from the
        // previous test's application.
        AppDataBase.destroyInstance()
    }

    fun open(intent: Intent): ActivityController<out Activity> {
        // The intent must name a component, whose class is loaded by name and must be an Activity.
        val screen = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // setup runs create, start, postCreate, resume and visible, so the screen is shown and
        // laid out.
        return Robolectric.buildActivity(screen, intent).setup()
    }

    /** Opens the launcher activity, as a tap on the app's icon does. */
    fun launch() = open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    /** Opens the screen that the app started last. */
    fun next() = open(shadowOf(app).nextStartedActivity)

    /** Launches the app and lets the splash's second pass: the screen it then opens. */
    fun start(): ActivityController<out Activity> {
        launch()
        // 1000 ms covers the splash delay, so the dashboard's intent has been fired.
        idle(1000)
        return next()
    }

    /** Runs block on a background thread, as Room asks, and gives its result. */
    fun <T> offMain(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()

    /** Opens the add screen from the dashboard. */
    fun addScreen(): Activity {
        val dashboard = start().get()
        tap(dashboard, R.id.addButton)
        return next().get()
    }

    /**
     * Advances the main looper's clock, running the tasks that fall due in that time.
     */
    fun idle(millis: Long) = ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)

    /** Lets background threads and the main looper run until done() holds, for at most ten seconds. */
    fun waitUntil(done: () -> Boolean) {
        // 200 rounds of 10 ms sleep and 50 ms looper time: about two seconds of real time and ten
        // seconds on the looper.
        repeat(200) {
            if (done()) return
            Thread.sleep(10)
            idle(50)
        }
        // Fails the test instead of returning when done never holds.
        throw AssertionError("timed out")
    }

    /** Answers the screen's last permission request as the user's Allow in the phone's dialog does. */
    fun allow(screen: Activity, requestCode: Int) {
        val names = shadowOf(screen).lastRequestedPermission.requestedPermissions
        assertEquals(requestCode, shadowOf(screen).lastRequestedPermission.requestCode)
        // The permission request is itself recorded as a started activity; taking it here leaves
        // next for the screen's own intents.
        val request = shadowOf(app).nextStartedActivity
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.action)
        // Granting first makes permission checks report granted when the screen handles the
        // result.
        shadowOf(app).grantPermissions(*names)
        // Every requested name comes back as PERMISSION_GRANTED, as onRequestPermissionsResult
        // receives it.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { PackageManager.PERMISSION_GRANTED }))
    }

    fun tap(screen: Activity, id: Int) = screen.findViewById<View>(id).performClick()

    /** The texts that the user sees in a view and its children. */
    fun texts(view: View): List<String> = when {
        // Hidden views and all their children give nothing, so only what the user sees counts.
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        else -> emptyList()
    }

    fun texts(screen: Activity) = texts(screen.window.decorView)

    /**
     * Only a showing dialog counts; a dismissed latest dialog gives null.
     */
    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun dialogTexts() = dialog()?.let { texts(it.window!!.decorView) }.orEmpty()

    /**
     * On the add screen: types the number, picks the count and taps Add, allows the contacts
     * permission and waits for the success dialog.
     */
    fun addFriends(add: Activity, number: String, count: Int) {
        add.findViewById<EditText>(R.id.phoneEditText).setText(number)
        pick(add, count)
        tap(add, R.id.addButton)
        allow(add, 101)
        // The dialog shown before the tap is remembered so the wait holds for a new one with a
        // message view, the success dialog.
        val before = ShadowDialog.getLatestDialog()
        waitUntil { dialog() != before && dialog()?.findViewById<View>(R.id.message) != null }
    }

    /** Picks a count in the add screen's spinner, as the user's choice in its list does. */
    fun pick(add: Activity, count: Int) {
        val choices = add.resources.getIntArray(R.array.number_arrays)
        // The count becomes its index in the number_arrays resource before it is selected.
        add.findViewById<SingleSpinner>(R.id.noOfNumbers).setSelection(choices.indexOf(count))
        // The 100 ms let the selection reach the screen's listener.
        idle(100)
    }
}
