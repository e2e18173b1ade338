/*
 * Plain holder for one spinner choice, whose flag SingleSpinner keeps.
 */
package com.bellenix.newimofriends.lib

/**
 * One spinner item: its id, the name shown, whether it is chosen and the value it stands for.
 */
class KeyPairBoolData {
    var id: Long = 0
    var name: String? = null
    var isSelected: Boolean = false
    var `object`: Any? = null
}
