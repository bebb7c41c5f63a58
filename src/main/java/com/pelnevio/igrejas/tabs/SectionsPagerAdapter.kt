/*
 * Supplies two pages to the ViewPager. Each page is a SectionFragment numbered position + 1, with
 * its title taken from TabTitles.
 */
package com.pelnevio.igrejas.tabs

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class SectionsPagerAdapter(private val context: Context, fm: FragmentManager) :
    FragmentPagerAdapter(fm) {

  override fun getItem(position: Int): Fragment = SectionFragment.newInstance(position + 1)

  /**
   * position indexes tabTitles directly, so getCount must not exceed its two entries.
   */
  override fun getPageTitle(position: Int): CharSequence =
      context.resources.getString(TabTitles.tabTitles[position])

  override fun getCount() = 2
}
