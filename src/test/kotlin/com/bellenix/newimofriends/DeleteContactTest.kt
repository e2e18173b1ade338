/*
 * Robolectric tests of the delete screen: it lists only contacts under this app's account type,
 * shows an empty view with add and retry buttons when there are none, and deletes a tapped contact
 * only after a yes in the confirm dialog. openDeleteScreen goes through the dashboard's delete
 * button and the permission request, then waits for the loading dialog to show and close. rows
 * reads the list's shown texts, name then number for each contact.
 */
package com.bellenix.newimofriends

import android.app.Activity
import android.content.ContentValues
import android.content.DialogInterface
import android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import com.bellenix.newimofriends.ui.AddContactActivity
import com.bellenix.newimofriends.ui.DeleteContactActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeleteContactTest {
    @Before
    fun setUp() {
        Phone.setUp()
    }

    private fun openDeleteScreen(): Activity {
        val dashboard = Phone.start().get()
        Phone.tap(dashboard, R.id.deleteButton)
        Phone.allow(dashboard, 102)
        val delete = Phone.next().get()
        assertTrue(delete is DeleteContactActivity)
        // Both waits are needed: waiting only for no dialog could pass before the loading dialog
        // has even shown.
        Phone.waitUntil { Phone.dialogTexts().contains("Loading contacts…") }
        Phone.waitUntil { Phone.dialog() == null }
        return delete
    }

    private fun rows(delete: Activity) = Phone.texts(delete.findViewById<RecyclerView>(R.id.contact_list))

    /** Taps a row, allows the contacts permission and answers the confirm dialog. */
    private fun delete(delete: Activity, row: Int, yes: Boolean): List<String> {
        // Each tap asks for permission 101 before the confirm dialog, whose texts are kept before
        // it is answered.
        delete.findViewById<RecyclerView>(R.id.contact_list).findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        Phone.allow(delete, 101)
        val confirm = Phone.dialogTexts()
        (Phone.dialog() as AlertDialog).getButton(if (yes) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE).performClick()
        Phone.idle(100)
        return confirm
    }

    @Test
    fun listsThisAppsContactsElseTheEmptyView() {
        // A contact under another account type, with its own phone row, must not be listed.
        val other = Phone.app.contentResolver.insert(RawContacts.CONTENT_URI, ContentValues().apply { put(RawContacts.ACCOUNT_TYPE, "com.google") })
        Phone.app.contentResolver.insert(Data.CONTENT_URI, ContentValues().apply {
            put(Data.RAW_CONTACT_ID, other!!.lastPathSegment); put(Data.MIMETYPE, CONTENT_ITEM_TYPE); put(Data.DATA1, "+1 202-555-0100")
        })
        val delete = openDeleteScreen()
        assertEquals(View.VISIBLE, delete.findViewById<View>(R.id.empty_view).visibility)
        assertTrue(Phone.texts(delete).contains("No friends added"))

        Phone.tap(delete, R.id.addButton)
        val add = Phone.next().get()
        assertTrue(add is AddContactActivity)
        Phone.addFriends(add, "1712345678", 3)
        // Retry reloads after contacts were added from the add screen opened here.
        Phone.tap(delete, R.id.retryButton)
        Phone.waitUntil { rows(delete).isNotEmpty() }
        assertEquals(View.GONE, delete.findViewById<View>(R.id.empty_view).visibility)
        // Three contacts give six texts, each name followed by its number.
        assertEquals((0..2).flatMap { listOf("FriendNumbers_Friend_$it", "+880 1712-${345678 + it}") }, rows(delete))

        // Select all and filter only toast the soon message.
        for (item in listOf(R.id.select_all, R.id.filter)) {
            shadowOf(delete).clickMenuItem(item)
            assertEquals("This feature will be available soon!!!", ShadowToast.getTextOfLatestToast())
        }
        shadowOf(delete).clickMenuItem(android.R.id.home)
        assertTrue(delete.isFinishing)
    }

    @Test
    fun deletesTheTappedContactOnlyOnYes() {
        Phone.addFriends(Phone.addScreen(), "1712345678", 3)
        val delete = openDeleteScreen()
        // No keeps all three contacts, six texts, while the dialog named the tapped one.
        assertTrue(delete(delete, 1, false).containsAll(listOf("FriendNumbers_Friend_1", "+880 1712-345679")))
        assertEquals(6, rows(delete).size)

        // Yes on row 1 removes Friend_1; the rows below shift up, so row 1 then holds Friend_2.
        delete(delete, 1, true)
        assertEquals("Delete contact successfully", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("FriendNumbers_Friend_0", "+880 1712-345678", "FriendNumbers_Friend_2", "+880 1712-345680"), rows(delete))
        assertTrue(delete(delete, 1, true).contains("FriendNumbers_Friend_2"))
        assertEquals(listOf("FriendNumbers_Friend_0", "+880 1712-345678"), rows(delete))

        // Deleting the last contact shows the empty view, and a retry still finds none.
        delete(delete, 0, true)
        assertEquals(View.VISIBLE, delete.findViewById<View>(R.id.empty_view).visibility)
        Phone.tap(delete, R.id.retryButton)
        Phone.waitUntil { Phone.dialog() == null && Phone.texts(delete).contains("No friends added") }
    }
}
