/*
 * Plain mutable record for one contact: id, name, phone number and list position.
 */
package com.bellenix.newimofriends.data

data class MyContact (var id: String, var name: String, var phone_number: String, var position: Int)
