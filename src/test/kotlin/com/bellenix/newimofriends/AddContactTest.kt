/*
 * Robolectric tests of the add screen, driven through Phone: each starts on a fresh phone, types a
 * number, picks a count, taps Add and checks the contacts provider, the Room history, dialogs, the
 * snackbar and toasts. contacts() reads back only raw contacts under this app's account type, each
 * joined to its phone row. Expected numbers count up from the typed one in the country's format,
 * e.g. 1712345678 with count 5 under +880 gives +880 1712-345678 to +880 1712-345682.
 */
package com.bellenix.newimofriends

import android.content.Intent
import android.content.DialogInterface
import android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER
import android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI as PHONES
import android.provider.ContactsContract.RawContacts
import android.support.v7.app.AlertDialog
import android.widget.EditText
import com.bellenix.newimofriends.db.AppDataBase
import com.bellenix.newimofriends.db.History
import com.bellenix.newimofriends.ui.AddContactActivity
import com.hbb20.CountryCodePicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AddContactTest {
    @Before
    fun setUp() {
        Phone.setUp()
    }

    /** The names of this app's contacts and their numbers, as the phone's contacts list them. */
    private fun contacts(): List<Pair<String, String>> {
        val resolver = Phone.app.contentResolver
        // generateSequence walks the cursor until moveToNext is false; toList must run inside use,
        // before the cursor closes.
        resolver.query(RawContacts.CONTENT_URI, null, RawContacts.ACCOUNT_TYPE + "=?", arrayOf("com.bellenix.imofriends"), null)!!.use { raw ->
            return generateSequence { if (raw.moveToNext()) raw else null }.map {
                // The phones URI answers from data rows of the phone type; the first row is taken
                // for each raw contact.
                resolver.query(PHONES, null, "raw_contact_id=?", arrayOf(it.getString(it.getColumnIndex("_id"))), null)!!.use { phones ->
                    phones.moveToNext()
                    it.getString(it.getColumnIndex("display_name")) to phones.getString(phones.getColumnIndex(NUMBER))
                }
            }.toList()
        }
    }

    @Test
    fun addsConsecutiveNumbersStoresHistoryAndShowsSuccess() {
        val add = Phone.addScreen()
        assertTrue(add is AddContactActivity)
        // Phone.setUp gives the SIM country bd, and the picker is expected to open on its calling
        // code 880.
        assertEquals("880", add.findViewById<CountryCodePicker>(R.id.ccp).selectedCountryCode)
        Phone.addFriends(add, "1712345678", 5)

        // Names carry the sequence, which starts at 0, so five adds give Friend_0 to Friend_4 and
        // numbers 345678+0 to 345678+4.
        assertEquals((0..4).map { "FriendNumbers_Friend_$it" to "+880 1712-${345678 + it}" }, contacts())
        val history = Phone.offMain { AppDataBase.getInstance(Phone.app)!!.historyDao().getAll() }
        // One history row: id 1, calling code, typed number, full number and count.
        assertEquals(listOf(History(1, "880", "1712345678", "8801712345678", 5)), history)
        assertTrue(Phone.dialogTexts().contains("5 friends added"))
        // The 100 ms let the snackbar with its Open imo action appear.
        Phone.idle(100)
        assertTrue(Phone.texts(add).containsAll(listOf("Friends added", "Open imo")))

        (Phone.dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Phone.idle(100)
        // With imo not installed, both the dialog's positive button and the snackbar action start
        // the store page, an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(Phone.app).nextStartedActivity.action)
        Phone.tap(add, R.id.snackbar_action)
        assertEquals(Intent.ACTION_VIEW, shadowOf(Phone.app).nextStartedActivity.action)
    }

    @Test
    fun emptyOrInvalidNumberShowsTheErrorAndAddsNothing() {
        // Empty input and a too-short number take the same path: a field error, the same text on
        // screen and no dialog.
        for (number in listOf("", "12345")) {
            val add = Phone.addScreen()
            val field = add.findViewById<EditText>(R.id.phoneEditText)
            field.setText(number)
            Phone.tap(add, R.id.addButton)
            // The permission is asked before the number is checked, so it is allowed here even for
            // bad input.
            Phone.allow(add, 101)
            Phone.idle(100)
            assertEquals("Enter a valid phone number", field.error)
            assertTrue(Phone.texts(add).contains("Enter a valid phone number"))
            assertNull(Phone.dialog())
        }
        assertEquals(emptyList<Any>(), contacts())
    }

    @Test
    fun countAbove50ShowsAvailableSoonAndAddsOnly50() {
        val add = Phone.addScreen()
        Phone.pick(add, 50)
        // Choosing 50 shows no toast; 100 shows the soon message, yet adding then makes only 50
        // contacts.
        assertNull(ShadowToast.getTextOfLatestToast())
        Phone.pick(add, 100)
        assertEquals("This feature will be available soon!!!", ShadowToast.getTextOfLatestToast())
        Phone.addFriends(add, "1712345678", 100)
        assertEquals(50, contacts().size)
    }

    @Test
    fun numberWithSpacesAndDashesAddsTheSameNumbers() {
        Phone.addFriends(Phone.addScreen(), "1712 345-678", 3)
        // Spaces and the dash are dropped, so the three numbers match those of 1712345678.
        assertEquals((0..2).map { "+880 1712-${345678 + it}" }, contacts().map { it.second })
    }

    @Test
    fun namesGoOnCountingAcrossAdds() {
        Phone.addFriends(Phone.addScreen(), "1712345678", 5)
        Phone.addFriends(Phone.addScreen(), "1812345678", 5)
        assertEquals((0..9).map { "FriendNumbers_Friend_$it" }, contacts().map { it.first })
        // The second add's names go on from 5, and the dashboard shows the stored total 10.
        assertTrue(Phone.texts(Phone.start().get()).contains("Friends added so far: 10"))
    }
}
