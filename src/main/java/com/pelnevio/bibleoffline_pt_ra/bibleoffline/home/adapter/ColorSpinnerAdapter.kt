/*
 * Supplies spinner rows of colour markers, each a tinted round button with a name, using the same
 * view for the closed spinner and its dropdown. Row 0 is a disabled grey hint. Clicks go to the
 * ColorSpinnerListener rather than through the spinner's own selection.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.adapter

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView
import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.ColorMarker
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.util.ArrayList

class ColorSpinnerAdapter(context: Activity,
                          private val resource: Int,
                          textViewResourceId: Int,
    private val list: ArrayList<ColorMarker>,
    val events: ColorSpinnerListener,
    private val selectedIndex:Int, private val highlight:Boolean):
    ArrayAdapter<ColorMarker>(context, textViewResourceId, list) {
    private val inflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getView(position, convertView, parent)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A new view is inflated on every call; convertView is never reused.
        val v = inflater.inflate(resource, parent, false)
        val child = v.findViewById<View>(R.id.bmarker) as FloatingActionButton
        val p = v.findViewById<View>(R.id.parent) as LinearLayout
        val cor = list[position].color
        // Each marker's colour must be non-null, since !! throws otherwise.
        child.backgroundTintList = ColorStateList.valueOf(cor!!)
        val t = v.findViewById<View>(R.id.txt) as TextView
        t.text = list[position].name
        // The first item works as a disabled hint
        if (position==0) {
            child.hide()
            t.setTextColor(Color.GRAY)
        }
        // Reports the click with id 0, passing the parent of the "parent" layout as the
        // AdapterView.
        v.setOnClickListener {
            events.onItemSelected(p.parent as AdapterView<*>, p, position, 0)
        }
        // With highlight on and selectedIndex at 1 or more, every row's text turns white. This
        // includes the grey hint of row 0, since this line runs after it.
        if (selectedIndex>=1 && highlight) t.setTextColor(Color.WHITE)
        return v
    }

    /**
     * Row 0 cannot be picked from the dropdown.
     */
    override fun isEnabled(position: Int): Boolean {
        return position != 0
    }
}
