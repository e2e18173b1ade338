// Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
// lacks: raw contacts and their data rows in SQLite, as far as the app uses them. The start and
// the tests register it with Robolectric.
package com.android.providers.contacts

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data

class ContactsProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = object : SQLiteOpenHelper(context, "contacts.db", null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_type TEXT, account_name TEXT, display_name TEXT)")
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT)")
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }.writableDatabase
        return true
    }

    /** raw_contacts, or data for data and data/phones. */
    private fun table(uri: Uri) = uri.pathSegments[0]

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        if (uri.pathSegments.getOrNull(1) == "phones") {
            return db.query("data", projection, "${Data.MIMETYPE} = ? AND ($selection)",
                    arrayOf(Phone.CONTENT_ITEM_TYPE) + selectionArgs.orEmpty(), null, null, sortOrder)
        }
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = db.insert(table(uri), null, values)
        // The real provider takes a raw contact's display name from its structured-name row.
        if (values?.getAsString(Data.MIMETYPE) == StructuredName.CONTENT_ITEM_TYPE) {
            db.execSQL("UPDATE raw_contacts SET display_name = ? WHERE _id = ?",
                    arrayOf(values.getAsString(StructuredName.DISPLAY_NAME), values.getAsLong(Data.RAW_CONTACT_ID)))
        }
        return ContentUris.withAppendedId(uri, id)
    }

    /**
     * Rows go at once, with no cascade to data rows, unlike Android's provider, which marks raw
     * contacts deleted and drops their data.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
            db.delete(table(uri), selection, selectionArgs)

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
            db.update(table(uri), values, selection, selectionArgs)

    /**
     * Always null here, unlike Android's provider, which gives each URI's MIME type.
     */
    override fun getType(uri: Uri): String? = null
}
