/*
 * Single-method callback, usable as a lambda, for SingleSpinner choices.
 */
package com.bellenix.newimofriends.lib

/**
 * Called with the whole item list after the user's choice; the chosen item has isSelected set.
 */
fun interface SpinnerListener {
    fun onItemsSelected(items: List<KeyPairBoolData>)
}
