/*
 * Hosts the plan screen as a fragment with two swipeable tabs, each a PlanSectionFragment numbered
 * 1 or 2. It also passes a plan code from its arguments to the plan details screen. The pager and
 * tabs are rebuilt on every onCreateView, and the code argument is removed once used so it opens
 * the details only once. The toolbar search item opens the plan search screen. onResume hides the
 * host's progress bar and sets its title, whichever of the two main activities is the host.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.ui.plano

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.InfoPlanoActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.PlanosNewActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.ReflexaoTextoActivityAnimation
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.SearchPlanoActivity

/**
 * The plan tab (nav destination plano_menu): the two sections of the plan screen, all plans and my
 * plans. A "cod_plano" argument (set by a /plano/?codplano= link) opens that plan's page. The search
 * action opens the online plans (SearchPlanoActivity).
 */
class PlanoMenuFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_plano_menu, container, false)
        // Without this call the fragment's onCreateOptionsMenu is never invoked, so the search
        // item would not appear.
        setHasOptionsMenu(true)
        val pager = root.findViewById<ViewPager>(R.id.hub_plano_pager)
        val titles = arrayOf(getString(R.string.hub_plano_titulo), getString(R.string.hub_meus_planos))
        // The child fragment manager ties the section fragments to this fragment's lifecycle. With
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible tab reaches the resumed state.
        pager.adapter = object : FragmentPagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            // Sections are numbered from 1, in the order of titles: position 0 builds section 1
            // and position 1 builds section 2.
            override fun getItem(position: Int): Fragment = PlanosNewActivity.PlanSectionFragment.newInstance(position + 1)
            override fun getCount() = titles.size
            override fun getPageTitle(position: Int): CharSequence = titles[position]
        }
        root.findViewById<TabLayout>(R.id.hub_plano_tabs).setupWithViewPager(pager)

        // A missing argument bundle or key becomes an empty string, so no plan is opened.
        val planCode = arguments?.getString("cod_plano") ?: ""
        if (planCode.isNotEmpty()) {
            val intent = Intent(activity, InfoPlanoActivity::class.java)
            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, planCode)
            startActivity(intent)
            // Removing the code stops a recreated view, for example after rotation or a return
            // from the back stack, from opening the same plan again.
            arguments?.remove("cod_plano")
        }
        return root
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_plano, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.action_search) return super.onOptionsItemSelected(item)
        startActivity(Intent(activity, SearchPlanoActivity::class.java))
        return true
    }

    override fun onResume() {
        super.onResume()
        // The host shows its progress bar before it navigates here.
        (activity as? YourAppMainActivityDrawer)?.apply { showProgress(false); setToolbarTitle("  " + getString(R.string.hub_plano_titulo)) }
        (activity as? YourAppMainActivity)?.apply { showProgress(false); setToolbarTitle("  " + getString(R.string.hub_plano_titulo)) }
    }
}
