/*
 * Spinner over KeyPairBoolData names that keeps exactly one item's isSelected true and hands the
 * whole list to the SpinnerListener after each user selection.
 */
package com.bellenix.newimofriends.lib

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner

/**
 * A spinner over KeyPairBoolData items where one item at a time is selected.
 */
class SingleSpinner(context: Context, attrs: AttributeSet?) : Spinner(context, attrs), AdapterView.OnItemSelectedListener {
    private var items: List<KeyPairBoolData> = emptyList()
    private var listener: SpinnerListener? = null

    fun setItems(items: List<KeyPairBoolData>, position: Int, listener: SpinnerListener) {
        this.items = items
        this.listener = listener
        adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, items.map { it.name })
        // mark flags the initial position directly, so the caller's list is right before any
        // selection event arrives.
        mark(position)
        setSelection(position)
        onItemSelectedListener = this
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        mark(position)
        listener?.onItemsSelected(items)
    }

    /**
     * Every other item is cleared; a position outside the list, such as -1, leaves all false.
     */
    private fun mark(position: Int) = items.forEachIndexed { i, item -> item.isSelected = i == position }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
