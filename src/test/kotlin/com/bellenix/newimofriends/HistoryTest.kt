/*
 * Checks the Room history database: getInstance gives one shared instance until destroyInstance,
 * inserting a row with an existing id replaces it, and deleteAll empties the table.
 */
package com.bellenix.newimofriends

import com.bellenix.newimofriends.db.AppDataBase
import com.bellenix.newimofriends.db.History
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    @Test
    fun sharedDatabaseReplacesListsAndDeletesRows() {
        Phone.setUp()
        val db = AppDataBase.getInstance(Phone.app)!!
        assertSame(db, AppDataBase.getInstance(Phone.app))
        val replaced = History(1, "880", "1812345678", "8801812345678", 5)
        // Room refuses queries on the main thread, so the DAO calls run through offMain.
        val (stored, left) = Phone.offMain {
            val dao = db.historyDao()
            dao.insert(History(null, "880", "1712345678", "8801712345678", 3))
            // The first insert, with a null id, gets id 1, so this row replaces it and getAll
            // returns only this one.
            dao.insert(replaced)
            val stored = dao.getAll()
            dao.deleteAll()
            stored to dao.getAll()
        }
        assertEquals(listOf(replaced), stored)
        assertEquals(emptyList<History>(), left)
        AppDataBase.destroyInstance()
        assertNotSame(db, AppDataBase.getInstance(Phone.app))
    }
}
