/*
 * Room database over the history table, given out as one lazily built, process-wide instance whose
 * historyDao runs the table's queries.
 */
package com.bellenix.newimofriends.db

import android.arch.persistence.room.Database
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.content.Context

@Database(entities = [History::class], version = 1)
abstract class AppDataBase : RoomDatabase() {
    abstract fun historyDao(): HistoryDao

    companion object {

        private var INSTANCE: AppDataBase? = null

        fun getInstance(context: Context): AppDataBase? {
            if (INSTANCE == null) {
                synchronized(AppDataBase::class) {
                    // The second null check inside the lock stops two threads that both saw null
                    // from each building a database.
                    if (INSTANCE == null) {
                        INSTANCE = Room.databaseBuilder(context.applicationContext,
                                AppDataBase::class.java, "imo_history.db")
                                .build()
                    }
                }
            }
            return INSTANCE
        }

        /**
         * This only drops the stored reference, so the next getInstance call builds a new
         * database.
         */
        fun destroyInstance() {
            INSTANCE = null
        }
    }

}
