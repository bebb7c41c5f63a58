/*
 * Builds the list behind the more tab. Each row is a CardInfo in items, and the lambda at the same
 * index in actions runs when that row is tapped, so both lists grow together through add. Header
 * rows (colorIcon -1) do nothing, most rows start an activity, and the last row asks before
 * closing the task. The hymnal and churches rows go through openModule. It installs the dynamic
 * feature module on demand, writes download percentages into that row's progressDown and redraws
 * the row. Once the module is installed, it opens the module's screen.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.moremenu

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.model.CardInfo
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory
import com.google.android.play.core.splitinstall.SplitInstallRequest
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus
import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.bookmark.CardBookmark
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.busca.NewBuscaActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.contact.ContactActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.DevocionaisActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.VerseDayActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.dicionario.DicionarioActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.history.HistoryActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang.LangNewActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.mapa.MapaActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.moremenu.adapter.NotesAdapter
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.news.NewsActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.notes.CardNote
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.progress.ProgressActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.settings.SettingsActivity
import kotlin.jvm.internal.Ref

/**
 * The more tab (nav destination more_menu): a list of the app's other screens in NotesAdapter rows.
 * Header rows have colorIcon -1. The hymnal and churches rows install their module ("hinario",
 * "igrejas") first and show the download in their progress bar.
 */
class MoreMenuFragment : Fragment() {

    /**
     * Parallel to actions: the item at index i is drawn at row i, and actions[i] is its tap
     * handler.
     */
    private val items = ArrayList<CardInfo>()
    private val actions = ArrayList<() -> Unit>()
    private lateinit var adapter: NotesAdapter

    /**
     * Appending to both lists in one call keeps each item and its action at the same index.
     */
    private fun add(title: Int, colorIcon: Int, action: () -> Unit) {
        items.add(CardInfo(R.drawable.ic_hub_more_item, getString(title), null, colorIcon))
        actions.add(action)
    }

    private fun open(screen: Class<*>) = startActivity(Intent(activity, screen))

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_more_menu, container, false)
        // onCreateView can run again while this instance keeps its lists; without clearing them,
        // every row would appear twice.
        items.clear()
        actions.clear()
        add(R.string.hub_biblia, -1) {}
        add(R.string.hub_busca, 1) { open(NewBuscaActivity::class.java) }
        add(R.string.hub_devocionais, 0) { open(DevocionaisActivity::class.java) }
        add(R.string.rpush, 0) { open(VerseDayActivity::class.java) }
        add(R.string.hub_anotacoes, 0) { open(CardNote::class.java) }
        add(R.string.hub_bookmark, 0) { open(CardBookmark::class.java) }
        add(R.string.hub_history, 0) { open(HistoryActivity::class.java) }
        add(R.string.hub_versoes, 0) { open(LangNewActivity::class.java) }
        add(R.string.hub_progress, 0) { open(ProgressActivity::class.java) }
        add(R.string.hub_dicionario, 0) { open(DicionarioActivity::class.java) }
        add(R.string.hub_mapa, 0) { open(MapaActivity::class.java) }
        // items.size is read before add, so row is the index this row is about to take. After the
        // eleven rows above it is 11, and the churches row below gets 12; openModule uses it to
        // update the right item.
        items.size.let { row -> add(R.string.hub_hinarios, 0) { openModule(row, "hinario") } }
        items.size.let { row -> add(R.string.hub_church, 0) { openModule(row, "igrejas") } }
        add(R.string.hub_more, -1) {}
        add(R.string.hub_settings, 1) {
            val intent = Intent(activity, SettingsActivity::class.java)
            // Opens settings directly on its general preference page, with the header list hidden.
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.GeneralPreferenceFragment::class.java.name)
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true)
            startActivity(intent)
        }
        add(R.string.pref_pushnews, 0) { open(NewsActivity::class.java) }
        add(R.string.hub_about, 0) { open(ContactActivity::class.java) }
        add(R.string.hub_fechar, 0) {
            // Confirming calls finishAffinity, which finishes this activity and those below it in
            // the same task.
            AlertDialog.Builder(requireContext())
                .setMessage(getString(R.string.confirm_quit))
                .setPositiveButton(getString(R.string.yes)) { _, _ -> requireActivity().finishAffinity() }
                .setNegativeButton(getString(R.string.no), CancelClickListener)
                .show()
        }
        // The adapter's position indexes actions directly.
        adapter = NotesAdapter(items, requireContext()) { _, position -> actions[position]() }
        root.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        return root
    }

    /** Opens the module's screen (hymnal or churches) once it is installed; the row's bar shows the download. */
    private fun openModule(row: Int, module: String) {
        val manager = SplitInstallManagerFactory.create(requireContext())
        // This branch is also reached from the listener after a successful install.
        if (manager.installedModules.contains(module)) {
            if (module == "igrejas") {
                // The module's activities are started by class name.
                startActivity(Intent().setClassName(requireContext().packageName, "com.pelnevio.igrejas.IgrejasMainActivity"))
                return
            }
            // Each time the hymnal is opened, "hino" is set to "cc" in the Options preferences.
            requireContext().getSharedPreferences("Options", Context.MODE_PRIVATE).edit().putString("hino", "cc").apply()
            startActivity(Intent().setClassName(requireContext().packageName, "com.pelnevio.hinario.HinarioTabMainActivity"))
            return
        }
        // Holds the session id once the success listener below receives it. Until then element is
        // null, so the listener ignores every update.
        val sessionId = Ref.ObjectRef<Int>()
        // lateinit lets the listener unregister itself from inside its own body.
        lateinit var listener: SplitInstallStateUpdatedListener
        listener = SplitInstallStateUpdatedListener { state ->
            if (state.sessionId() == sessionId.element) {
                // Percentage from byte counts: 3,000,000 of 12,000,000 bytes gives 25. The zero
                // check avoids dividing before the total is known.
                if (state.status() == SplitInstallSessionStatus.DOWNLOADING && state.totalBytesToDownload() > 0) {
                    items[row].progressDown = (state.bytesDownloaded() * 100 / state.totalBytesToDownload()).toInt()
                } else if (state.status() == SplitInstallSessionStatus.INSTALLED) {
                    // After install, the listener detaches and the bar resets to -1. openModule
                    // then runs again and takes the installed branch, but only while the fragment
                    // is still added, since requireContext would throw otherwise.
                    manager.unregisterListener(listener)
                    items[row].progressDown = -1
                    if (isAdded) openModule(row, module)
                } else if (state.status() == SplitInstallSessionStatus.FAILED || state.status() == SplitInstallSessionStatus.CANCELED) {
                    // Failure or cancel only detaches the listener and clears the bar, so a later
                    // tap starts over.
                    manager.unregisterListener(listener)
                    items[row].progressDown = -1
                }
                // Every update of this session redraws just this row, including states not handled
                // above.
                adapter.notifyItemChanged(row)
            }
        }
        // The listener is registered before the install starts so early state updates reach it; a
        // request that fails to start unregisters it again.
        manager.registerListener(listener)
        manager.startInstall(SplitInstallRequest.newBuilder().addModule(module).build())
            .addOnSuccessListener(SessionIdSuccessListener(sessionId))
            .addOnFailureListener { manager.unregisterListener(listener) }
            .addOnCompleteListener(NoOpCompleteListener)
    }

    override fun onResume() {
        // Each time the tab shows, this hides the host's progress bar and sets its toolbar title,
        // for either of the two host activity types.
        super.onResume()
        // The host shows its progress bar before it navigates here.
        (activity as? YourAppMainActivityDrawer)?.apply { showProgress(false); setToolbarTitle("  " + getString(R.string.hub_more)) }
        (activity as? YourAppMainActivity)?.apply { showProgress(false); setToolbarTitle("  " + getString(R.string.hub_more)) }
    }
}
