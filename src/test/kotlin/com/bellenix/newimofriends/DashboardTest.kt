/*
 * Robolectric tests of the splash and dashboard: the one-second splash delay, the friend count
 * read again on each resume, switching to Spanish from the menu, opening imo or its store page,
 * and the analytics helper feeding both clients. Both analytics clients write events to the log,
 * so ShadowLog shows what each received.
 */
package com.bellenix.newimofriends

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import com.bellenix.newimofriends.common.setSequenceForContact
import com.bellenix.newimofriends.ui.BaseAppCompactActivity
import com.bellenix.newimofriends.ui.DashboardActivity
import com.bellenix.newimofriends.ui.SplashScreenActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @Before
    fun setUp() {
        Phone.setUp()
    }

    @Test
    fun splashOpensTheDashboardAfterOneSecond() {
        val splash = Phone.launch().get()
        assertTrue(splash is SplashScreenActivity)
        assertTrue(Phone.texts(splash).contains("Friend Numbers"))
        // At 900 ms nothing has started; the next 100 ms reaches the second and the dashboard is
        // started.
        Phone.idle(900)
        assertNull(shadowOf(Phone.app).peekNextStartedActivity())
        Phone.idle(100)
        assertTrue(Phone.next().get() is DashboardActivity)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun countIsRefreshedOnResume() {
        val dashboard = Phone.start()
        assertTrue(Phone.texts(dashboard.get()).contains("Friends added so far: 0"))
        // Writing the preference directly and then pausing and resuming shows the count is read on
        // resume, not only on create.
        setSequenceForContact(Phone.app, 7)
        dashboard.pause().resume()
        assertTrue(Phone.texts(dashboard.get()).contains("Friends added so far: 7"))
    }

    @Test
    fun chosenLanguageShowsAfterTheRestart() {
        val dashboard = Phone.start().get()
        // Choosing Spanish finishes the dashboard and opens the splash again; a second later the
        // new dashboard shows Spanish texts.
        shadowOf(dashboard).clickMenuItem(R.id.action_es)
        assertTrue(dashboard.isFinishing)
        assertTrue(Phone.next().get() is SplashScreenActivity)
        Phone.idle(1000)
        val texts = Phone.texts(Phone.next().get())
        // The shown texts serve as the failure message.
        assertTrue(texts.toString(), texts.containsAll(listOf("Amigos añadidos hasta ahora: 0", "Añadir amigos", "Abrir imo")))
    }

    @Test
    fun openImoStartsTheAppWhenInstalledElseItsStorePage() {
        val dashboard = Phone.start().get()
        Phone.tap(dashboard, R.id.open_imo)
        // With nothing installed, the market URI for the imo package is opened.
        val store = shadowOf(Phone.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(Uri.parse("market://details?id=com.imo.android.imoim"), store.data)

        val imo = ComponentName("com.imo.android.imoim", "com.imo.android.imoim.Home")
        val packages = shadowOf(Phone.app.packageManager)
        // A package with a launcher activity gives getLaunchIntentForPackage an intent, so imo's
        // activity itself starts.
        packages.installPackage(PackageInfo().apply { packageName = imo.packageName })
        packages.addActivityIfNotPresent(imo)
        packages.addIntentFilterForActivity(imo, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        Phone.tap(dashboard, R.id.open_imo)
        assertEquals(imo, shadowOf(Phone.app).nextStartedActivity.component)
    }

    @Test
    fun analyticsEventsReachBothClientsAndFacebookNamesAreCutAt40() {
        val screen = Phone.start().get() as BaseAppCompactActivity
        // Facebook's name is cut at 40 characters: Dashboard_ takes 10, so 29 x's fit whole and 30
        // y's lose one, while Firebase logs an event starting Dashboard_event whose text holds all
        // 30 y's.
        screen.sendLogForAnalysis("Dashboard", "x".repeat(29))
        screen.sendLogForAnalysis("Dashboard", "y".repeat(30))
        val facebook = ShadowLog.getLogsForTag("AppEventsLogger").map { it.msg }
        assertEquals(listOf("Dashboard_" + "x".repeat(29), "Dashboard_" + "y".repeat(29)), facebook.takeLast(2))
        val firebase = ShadowLog.getLogsForTag("FirebaseAnalytics").last().msg
        assertTrue(firebase, firebase.startsWith("Dashboard_event") && firebase.contains("y".repeat(30)))
    }
}
