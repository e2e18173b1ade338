// Stand-in for the country code picker library (its served versions need androidx, which this app
// does not use): a spinner of the regions that libphonenumber supports, with their calling codes.
package com.hbb20

import android.content.Context
import android.util.AttributeSet
import android.widget.ArrayAdapter
import android.widget.Spinner
import com.google.i18n.phonenumbers.PhoneNumberUtil

/**
 * A plain Spinner here, unlike the library, whose picker is a layout that opens a searchable
 * country dialog.
 */
class CountryCodePicker(context: Context, attrs: AttributeSet?) : Spinner(context, attrs) {
    private val util = PhoneNumberUtil.getInstance()
    private val regions = util.supportedRegions.sorted()

    /** The selected region, such as "BD". */
    val selectedCountryNameCode: String
        get() = regions[selectedItemPosition]

    /** The digits of the selected region's calling code, such as "880". */
    val selectedCountryCode: String
        get() = util.getCountryCodeForRegion(selectedCountryNameCode).toString()

    init {
        adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item,
                regions.map { "$it +${util.getCountryCodeForRegion(it)}" })
        setCountryForNameCode("US")
    }

    fun setCountryForNameCode(nameCode: String) {
        val index = regions.indexOf(nameCode)
        if (index >= 0) setSelection(index)
    }
}
