/*
 * Supplies the two hymn tab pages to a FragmentPagerAdapter. Page i is a HinarioFragment created
 * with section number i: 0 shows the grid and 1 shows the list. Each page's title is the titleIds
 * entry at the same position, so getCount must not exceed that array's size.
 */
package com.pelnevio.hinario.tabs

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class TabsPagerAdapter
(myContext: Context, fm: FragmentManager) : FragmentPagerAdapter(fm) {

    private val context: Context

    init {
        context = myContext
    }

    override fun getItem(i: Int): Fragment {
        return HinarioFragment.newInstance(i)
    }

    override fun getCount(): Int {
        return 2
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return context.resources.getString(titleIds[position])
    }
}
