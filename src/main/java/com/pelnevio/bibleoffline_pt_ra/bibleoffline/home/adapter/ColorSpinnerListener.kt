package com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.adapter

import android.view.View
import android.widget.AdapterView

/**
 * Click callback for ColorSpinnerAdapter rows; that adapter always passes 0 as id.
 */
interface ColorSpinnerListener {

    /**
     * Notifies about a click on a spinner item.
     *
     * @param parent The parent `AdapterView`
     * @param view The clicked item `View`
     * @param position The position of the item
     * @param id The id of the item
     */
    fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long)
}
