/*
 * Adds a batch of phone contacts whose numbers count upward from one the user enters, and shows
 * progress and a success message. The number count comes from a spinner, the country from a
 * picker, and a button starts the run once contacts write permission is granted. A background task
 * parses and validates each number, writes one contact per number, and records the first number in
 * the history table through a dedicated worker thread. A saved sequence counter numbers the
 * contact names, so each batch carries on from the previous one. The database instance and worker
 * thread are created in onCreate and released in onDestroy.
 */
package com.bellenix.newimofriends.ui

import android.content.ContentProviderOperation
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.RemoteException
import android.provider.ContactsContract
import android.support.design.widget.Snackbar
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.content.OperationApplicationException
import android.util.Log
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber
import com.bellenix.newimofriends.R
import com.bellenix.newimofriends.common.getSequenceNumber
import com.bellenix.newimofriends.common.getUserCountry
import com.bellenix.newimofriends.common.hideKeyboard
import com.bellenix.newimofriends.common.openImo
import com.bellenix.newimofriends.common.setSequenceForContact
import com.bellenix.newimofriends.db.AppDataBase
import com.bellenix.newimofriends.db.DbWorkerThread
import com.bellenix.newimofriends.db.History
import com.bellenix.newimofriends.lib.KeyPairBoolData
import com.bellenix.newimofriends.lib.SpinnerListener

import java.math.BigInteger

import kotlinx.android.synthetic.main.activity_add_contact.*
import kotlinx.android.synthetic.main.dialog_adding_friend.view.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class AddContactActivity : BaseAppCompactActivity() {
    private val TAG = AddContactActivity::class.java.simpleName
    val LOG_TAG = "AddContact"
    /**
     * Created and started in onCreate; insertHistoryDataInDb posts to it, so it must be started
     * before any add run.
     */
    private lateinit var mDbWorkerThread: DbWorkerThread
    private val mUiHandler = Handler()
    private var mDb: AppDataBase? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_contact)

        // Show the Up button in the action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Started before the button listener exists, so no history insert can be posted to a
        // thread that is not running.
        mDbWorkerThread = DbWorkerThread("dbWorkerThread")
        mDbWorkerThread.start()

        mDb = AppDataBase.getInstance(this)

        // getUserCountry may return null; the !! then throws, the catch absorbs it, and the picker
        // keeps its default country.
        try {
            val locale = getUserCountry(this)
            if (locale!!.isNotEmpty()) {
                Log.d(TAG, "locale: " + locale.toUpperCase())
                ccp.setCountryForNameCode(locale.toUpperCase())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // On API 23+ permission is requested on every click, and add() runs from
        // onRequestPermissionsResult only if it is granted; older versions grant at install, so
        // add() is called directly.
        addButton.setOnClickListener {
            sendLogForAnalysis(LOG_TAG, "DELETE_BUTTON")

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(arrayOf(android.Manifest.permission.WRITE_CONTACTS), 101)
            } else {
                add()
            }
        }
        setUpNumberSpinner(resources.getIntArray(R.array.number_arrays).toCollection(ArrayList<Int>()))
    }

    /**
     * Builds one spinner item per configured integer, with ids from 1 upward and the integer kept
     * as the item object. The listener walks every item, so when several are selected the last
     * selected one in list order decides selectedNo. A value above 50 shows a toast and stores 50;
     * for example, 100 becomes 50 and 30 stays 30.
     */
    fun setUpNumberSpinner(numberList: List<Int>) {
        val items: ArrayList<KeyPairBoolData> = ArrayList()
        var itemId: Long = 1
        for (number in numberList) {
            val data = KeyPairBoolData()
            data.id = itemId
            data.name = number.toString()
            data.`object` = number
            data.isSelected = false
            items.add(data)
            itemId++
        }

        noOfNumbers.setItems(items, 0, SpinnerListener { items ->
            for (i in items.indices) {
                if (items[i].isSelected) {
                    if (items[i].`object` is Int) {
                        if (items[i].`object` as Int > 50) {
                            Toast.makeText(this, "This feature will be available soon!!!", Toast.LENGTH_SHORT).show()
                            selectedNo = 50
                        } else {
                            selectedNo = items[i].`object` as Int
                        }
                    }
                }
            }
        })
    }

    /**
     * The insert runs later on the worker thread; the catch covers only posting the task, not
     * failures inside the insert. A null mDb skips the insert silently.
     */
    internal fun insertHistoryDataInDb(history: History) {
        try {
            val task = Runnable { mDb?.historyDao()?.insert(history) }
            mDbWorkerThread.postTask(task)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The shared database instance is released before the worker thread stops.
     */
    override fun onDestroy() {
        AppDataBase.destroyInstance()
        mDbWorkerThread.quit()
        super.onDestroy()
    }

    /**
     * Checks the input, parses it together with the picker's calling code, and rejects it if it is
     * not a valid number. A parse failure only logs and returns, with no message for the user.
     */
    private fun add() {
        val phoneNo: String = phoneEditText.text.toString()
        if (TextUtils.isEmpty(phoneNo)) {
            phoneEditText.error = getString(R.string.phone_number_valid_message)
            Snackbar.make(rootLayout, getString(R.string.phone_number_valid_message), Snackbar.LENGTH_SHORT).show()
            return
        }
        val countryCode = ccp.selectedCountryCode

        // Parse phone number
        var proto: Phonenumber.PhoneNumber? = null
        val instance = PhoneNumberUtil.getInstance()
        try {
            proto = instance.parse((countryCode + phoneNo), ccp.selectedCountryNameCode)
        } catch (e: NumberParseException) {
            Log.e(TAG, "NumberParseException was thrown: " + e.toString())
            return
        }

        Log.d(TAG, "phoneNumber: " + phoneNo)
        if (proto != null) {
            val isValid = instance.isValidNumber(proto)
            Log.d(TAG, "" + isValid)

            if (!isValid) {
                phoneEditText.error = getString(R.string.phone_number_valid_message)
                Snackbar.make(rootLayout, getString(R.string.phone_number_valid_message), Snackbar.LENGTH_SHORT).show()
                return
            } else {
                phoneEditText.hideKeyboard()

                // The spinner's listener stores the chosen count in selectedNo, capped at 50.
                val friendsNumber: Int = selectedNo
                // Spaces, dashes and other non-digits in the entered text are left out. BigInteger
                // drops leading zeros: "0171" becomes 171.
                val firstNumber = BigInteger(phoneNo.filter { it.isDigit() })
                var temp = firstNumber

                val dialogBuilder = AlertDialog.Builder(this, R.style.myNoTitleDialog)
                val inflater = this.layoutInflater
                val dialogView = inflater.inflate(R.layout.dialog_adding_friend, null)
                dialogBuilder.setView(dialogView)
                dialogBuilder.setCancelable(false)
                val alertDialog = dialogBuilder.create()

                // Only the dialog and progress updates run on the UI thread; the parsing, contact
                // writes and preference access run in the background.
                doAsync {
                    uiThread {
                        alertDialog.show()
                        dialogView.progress.setProgress(0)
                    }
                    // The stored counter gives the first name suffix, so names continue across
                    // batches.
                    var i = getSequenceNumber(this@AddContactActivity)
                    var formattedNumber: String? = null

                    // History is written once per batch, and temp still equals firstNumber here,
                    // so it records the starting number and the count.
                    val history = History()
                    history.countryCode = countryCode
                    history.phoneNo = temp.toString()
                    history.phoneNumber = countryCode + temp
                    history.totalNumbers = friendsNumber
                    insertHistoryDataInDb(history)

                    sendLogForAnalysis(LOG_TAG, countryCode)
                    sendLogForAnalysis(LOG_TAG, temp.toString())
                    sendLogForAnalysis(LOG_TAG, friendsNumber.toString())

                    // Pass p uses the entered number plus p, so the numbers follow on from it.
                    for (p in 0 until friendsNumber) {
                        // For example, 171 with a count of 3 gives 171, 172 and 173, each parsed
                        // again with the selected country and formatted in international form.
                        temp = firstNumber.add(BigInteger.valueOf(p.toLong()))
                        proto = instance.parse((countryCode + temp), ccp.selectedCountryNameCode)
                        formattedNumber = instance.format(proto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)

                        val friendName = getString(R.string.ref_app_name) + "_" + getString(R.string.friend) + "_" + i
                        // A failed insert is only logged inside addContact, so the loop still goes
                        // on to the next number.
                        addContact(friendName, formattedNumber.toString())
                        ++i

                        uiThread {
                            // Integer division gives whole percentages: with a count of 3, the bar
                            // reads 33, 66 and then 100 on the last pass.
                            val value = (p + 1) * 100 / friendsNumber
                            dialogView.progress.setProgress(value)
                        }
                    }
                    // Stores the suffix after the last one used, for example 5 followed by 10
                    // contacts stores 15.
                    setSequenceForContact(this@AddContactActivity, i)
                    uiThread {
                        // The half-second delay lets the last progress value show before the
                        // dialog closes; failures here, for example from showing a dialog on a
                        // finishing activity, are logged instead of thrown.
                        Handler().postDelayed({
                            try {
                                dialogView.progress.setProgress(100)
                                alertDialog.dismiss()
                                sendLogForAnalysis(LOG_TAG, "Add_Finish")
                                successDialog(friendsNumber)

                                val snackbar = Snackbar.make(rootLayout, getString(R.string.insert_finish), Snackbar.LENGTH_SHORT)
                                        .setAction(R.string.open_imo, {
                                            openImo(this@AddContactActivity, this@AddContactActivity.packageManager)
                                        })
                                snackbar.show()
                            } catch (e: Exception) {
                                sendLogForAnalysis(LOG_TAG, e.message.toString())
                            }
                        }, 500)
                    }
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // This ID represents the Home or Up button.
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Sends three inserts as one batch: a raw contact, then its display name, then a mobile
     * number. The back reference to index 0 links both data rows to the raw contact created in the
     * same batch. Remote and apply errors are logged and not passed to the caller.
     */
    internal fun addContact(name: String, number: String) {
        Log.d(TAG, "addContact : " + name + " " + number)
        val ops = ArrayList<ContentProviderOperation>()
        val rawContactInsertIndex = ops.size

        ops.add(
                ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.bellenix.imofriends")
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, name)
                        .build())

        ops.add(
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                                ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(
                                ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                                name)
                        .build())

        ops.add(
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                                ContactsContract.Data.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(
                                ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(
                                ContactsContract.CommonDataKinds.Phone.NUMBER,
                                number)
                        .withValue(
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                        .build())

        try {
            contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
            Log.d(TAG, "Contact is successfully added")
        } catch (e: RemoteException) {
            Log.e(TAG, e.message)
        } catch (e: OperationApplicationException) {
            Log.e(TAG, e.message)
        }
        Log.d(TAG, "addContact end")
    }

    /**
     * Fills the message template with the number of contacts requested; it does not count how many
     * inserts actually succeeded.
     */
    internal fun successDialog(friendsNumber: Int) {
        val dialogBuilder = AlertDialog.Builder(this, R.style.myNoTitleDialog)
        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_sucess_added, null)
        dialogBuilder.setView(dialogView)
        dialogBuilder.setCancelable(false)

        val message = dialogView.findViewById<TextView>(R.id.message)
        val string = getString(R.string.added_success)
        message.text = String.format(string, friendsNumber)

        dialogBuilder.setPositiveButton(R.string.open_imo) { dialog, whichButton ->
            openImo(this, this.packageManager)
            dialog.dismiss()
        }

        dialogBuilder.setNegativeButton(R.string.close, { dialog, _ ->
            dialog.dismiss()
        })

        dialogBuilder.show()
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        // Code 101 matches the request made by addButton. An empty results array, as when the
        // request is cancelled, leaves add() unrun.
        if (requestCode == 101 && grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            add()
        }
    }

    /**
     * Set by the spinner listener on the UI thread and read once in add() before the background
     * task starts, so changing it during a run does not affect that run.
     */
    var selectedNo = 10

}
