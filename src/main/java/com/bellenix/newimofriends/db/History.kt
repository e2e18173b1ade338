package com.bellenix.newimofriends.db

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

@Entity(tableName = "history")
data class History(
        @PrimaryKey(autoGenerate = true)
        var id: Long?,

        @ColumnInfo(name = "country_code")
        var countryCode: String,

        @ColumnInfo(name = "phone_no")
        var phoneNo: String,


        @ColumnInfo(name = "phone_number")
        var phoneNumber: String,


        @ColumnInfo(name = "total_numbers")
        var totalNumbers: Int

) {
    /**
     * No-argument constructor with a null id, so Room assigns the key on insert, and empty strings
     * and zero as defaults.
     */
    constructor() : this(null, "", "", "", 0)
}
