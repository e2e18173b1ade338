/*
 * Lists the raw contacts stored under one account type in the device contacts provider and lets
 * the user delete them one at a time. onCreate sets up the list and calls loadContactWithDialog,
 * which runs getContacts on a background thread and then attaches a new adapter on the main
 * thread. Tapping an item goes to requestVersion, which stores the contact in myContact and, on
 * API 23 and later, waits for the WRITE_CONTACTS result before the confirmation dialog opens.
 * Confirming removes the contact's data rows and raw contact, then removes the item from the
 * adapter by its stored position.
 */
package com.bellenix.newimofriends.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.RawContacts
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.bellenix.newimofriends.R
import com.bellenix.newimofriends.adapter.ContactAdapter
import com.bellenix.newimofriends.data.MyContact

import kotlinx.android.synthetic.main.activity_delete_contact.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class DeleteContactActivity : BaseAppCompactActivity() {
    private val TAG = DeleteContactActivity::class.java.simpleName
    private lateinit var myContact: MyContact
    private val LOG_TAG = "DeleteContact"
    var myContactList = ArrayList<MyContact>()
     lateinit var adapter: ContactAdapter


    /**
     * retryButton also calls this, so each call replaces both myContactList and adapter with new
     * instances.
     */
    private fun loadContactWithDialog() {
        empty_view.visibility = View.GONE
        val builder = AlertDialog.Builder(this, R.style.myNoTitleDialog)
        builder.setView(layoutInflater.inflate(R.layout.dilog_loading_contacts, null))
        builder.setCancelable(false)
        val dialog = builder.create()
        doAsync {
            uiThread {
                dialog.show()
            }
            // The provider queries run here on the background thread; showing the dialog is posted
            // to the UI thread, so it may appear after the query has started.
            myContactList = getContacts()

            adapter = ContactAdapter(myContactList, this@DeleteContactActivity) {
                requestVersion(it)
            }
            uiThread {
                // The dialog is dismissed and the adapter attached 500 ms after loading ends, so
                // the loading dialog stays up at least that long.
                Handler().postDelayed({
                    dialog.dismiss()
                    contact_list.adapter = adapter;
                    // An empty result hides the list and shows empty_view instead.
                    if (adapter.items!!.size < 1) {
                        empty_view.visibility = View.VISIBLE
                        contact_list.visibility = View.GONE
                    } else {
                        empty_view.visibility = View.GONE
                        contact_list.visibility = View.VISIBLE
                    }
                    contact_list.adapter!!.notifyDataSetChanged()

                }, 500)

            }
        }

    }

    /**
     * Queries raw contacts filtered by account type, then for each one queries Phone rows by
     * RAW_CONTACT_ID. Raw contacts without a display name are skipped, and those with no phone row
     * add no entry.
     */
    fun getContacts(): ArrayList<MyContact> {
        sendLogForAnalysis(LOG_TAG,"GetContactsEnter")
        val result = ArrayList<MyContact>()
        val rawContacts = contentResolver.query(
                RawContacts.CONTENT_URI,
                null,
                RawContacts.ACCOUNT_TYPE + "=?",
                arrayOf("com.bellenix.imofriends"), null)

        // i grows once per named raw contact, found phone or not, and becomes the entry's
        // position; named contacts A (phone), B (no phone), C (phone) get positions 0 and 2.
        var i=0
        if (rawContacts!!.count > 0) {
            while (rawContacts.moveToNext()) {
                // Data._ID and RawContacts._ID are the same _id column, so this is the raw contact
                // id that deletion later matches.
                val contactId = rawContacts.getString(rawContacts.getColumnIndex(ContactsContract.Data._ID))
                val name = rawContacts.getString(rawContacts.getColumnIndex("display_name"))
                if (name != null) {
                    val contactPhone = contentResolver.query(
                            Phone.CONTENT_URI,
                            null,
                            Phone.RAW_CONTACT_ID + "=?", arrayOf(contactId), null


                    )
                    // Only the first phone row is read; further numbers of the same raw contact
                    // are ignored.
                    if (contactPhone!!.moveToNext()) {
                        val phoneNumber = contactPhone.getString(contactPhone.getColumnIndex(Phone.NUMBER))

                        result.add(MyContact(contactId, name, phoneNumber,i))
                    }
                    contactPhone.close()
                i++
                }
            }
        }
        rawContacts.close()

        sendLogForAnalysis(LOG_TAG,"TotalContact_"+result.size)
        return result
    }

    /**
     * Both deletes are keyed on the raw contact id; the second also requires the account type, so
     * raw contacts of other accounts are never removed here.
     */
    private fun deleteContact(context: Context, myContact: MyContact): Boolean {
        sendLogForAnalysis(LOG_TAG,"deleteContact_"+myContact.phone_number)
        var contactUri = ContactsContract.Data.CONTENT_URI
        val where = ContactsContract.Data.RAW_CONTACT_ID + " = ?"
        var whereAll = ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? and " + ContactsContract.RawContacts._ID + " = ? "
        val whereArgs = arrayOf(myContact.id)
        val whereArgsAll = arrayOf("com.bellenix.imofriends", myContact.id)
        // Data rows go first, then the raw contact row; the list item is removed only if both
        // deletes affected at least one row.
        val resultData = context.contentResolver.delete(contactUri, where, whereArgs)
        val resultRaw = context.contentResolver.delete(ContactsContract.RawContacts.CONTENT_URI, whereAll, whereArgsAll)
        if (resultData > 0 && resultRaw > 0) {
            Toast.makeText(baseContext, "Delete contact successfully", Toast.LENGTH_SHORT).show()
            Log.d(TAG, "Delete OK")
            adapter.deleteItemByPosition(myContact.position)
            // Once the last item is removed, the list is swapped for empty_view.
            if (adapter.items!!.size < 1) {
                empty_view.visibility = View.VISIBLE
                contact_list.visibility = View.GONE
            }
        } else
            Log.d(TAG, "Nothing to delete")

        return false

    }

    private fun deleteContact(myContact: MyContact) {
        deleteContact(this, myContact)
    }

     /**
      * myContact holds the tapped contact because the permission callback receives no contact;
      * request code 101 links that result back here.
      */
     fun requestVersion(myContact: MyContact) {
        this.myContact = myContact
        // On API 23 and later the permission request is made on every tap, and the dialog opens
        // only from onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) requestPermissions(arrayOf(Manifest.permission.WRITE_CONTACTS), 101)
        else {
            deleteConfirmDialog(myContact)
        }
    }

    private fun deleteConfirmDialog(myContact: MyContact) {
        val builder = AlertDialog.Builder(this, R.style.myNoTitleDialog)
        val viewInflated = layoutInflater.inflate(R.layout.dialog_delete_confirm, null)
        builder.setView(viewInflated)
        builder.setCancelable(false)
        val name = viewInflated.findViewById<TextView>(R.id.name)
        name.text = myContact.name
        val phoneNumber = viewInflated.findViewById<TextView>(R.id.phoneNumber)
        phoneNumber.text = myContact.phone_number
        builder.setPositiveButton(android.R.string.yes) { dialog, which ->
            deleteContact(myContact)
            dialog.dismiss()
        }
        builder.setNegativeButton(android.R.string.no) { dialog, which ->
            dialog.dismiss()
        }
        builder.show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // A denial or an empty result, as when the request is interrupted, leaves nothing open.
        if (requestCode == 101 && grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            deleteConfirmDialog(myContact)
    }

    /**
     * select_all and filter only show a toast and then fall through to the superclass handler.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.select_all -> {
                Toast.makeText(this, "This feature will be available soon!!!", Toast.LENGTH_SHORT).show()
            }
            R.id.filter -> {
                Toast.makeText(this, "This feature will be available soon!!!", Toast.LENGTH_SHORT).show()
            }

        }

        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delete_contact)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // This first adapter wraps the still-empty list; loadContactWithDialog replaces it once
        // the query finishes, and both send taps to requestVersion.
        adapter = ContactAdapter(myContactList, this@DeleteContactActivity) {
            requestVersion(it)
        }
        contact_list.layoutManager = LinearLayoutManager(this);
            loadContactWithDialog()
        addButton.setOnClickListener {
            val intent = Intent(this, AddContactActivity::class.java)
            startActivity(intent)
        }
        retryButton.setOnClickListener {
            loadContactWithDialog()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.menu_delete, menu)
        return true
    }


}
