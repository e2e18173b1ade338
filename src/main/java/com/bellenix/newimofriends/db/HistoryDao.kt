/*
 * Room queries on the history table that read every row, insert one row, or clear the whole table.
 */
package com.bellenix.newimofriends.db

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query

@Dao
interface HistoryDao {
    @Query("SELECT * from history")
    fun getAll(): List<History>

    /**
     * REPLACE overwrites a row whose id already exists instead of failing the insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(history: History)

    @Query("DELETE from history")
    fun deleteAll()
}
