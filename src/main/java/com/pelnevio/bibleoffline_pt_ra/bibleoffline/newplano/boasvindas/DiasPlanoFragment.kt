/*
 * Shows one day of a reading plan as a list read from Firestore. onCreateView reads the "Options"
 * preferences and takes the plan code, day number and day total from the arguments written by
 * getInstance. It then prepares a vertical RecyclerView and calls loadDays. loadDays reads
 * planos/<plan>/dias/<day> and walks the document's lines through getLineMap. Each line whose
 * "cod" is texto, versiculo, video or imagem becomes a list item with text from localizedText and
 * a checkbox state from preferences. Tapping an item opens an activity chosen by that code and
 * passes it the plan, day, position, total and the whole item list.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas

import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnevio.bibleoffline_pt_kja.R
import app.model.ListItemInfo as ModelParce
import app.model.PlanoInt
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.DevPlanoTextoActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.NewPlanoTexto
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.ReflexaoTextoActivityAnimation
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.adapters.DayListAdapter
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Locale

class DiasPlanoFragment : Fragment() {
    lateinit var livros: Array<String>
    lateinit var livrosi: Array<Int?>
    /**
     * Read from the "sort" preference; only used to decide how index2 is computed in onCreateView.
     */
    private var sort = 0
    lateinit var v: View
    private var chkplano: SharedPreferences? = null
    /**
     * Flips on each onResume so that only every other resume detaches and reattaches this
     * fragment. The reattach resumes the fragment again, and that second call just sets the flag
     * back instead of looping.
     */
    private var js = true
    /**
     * Default plan code, kept when the arguments carry no plan code.
     */
    private var plano = "icf_boasvindas_1"
    /**
     * Day number from the arguments; it forms the Firestore document id, the checkbox preference
     * keys and the extras sent on click.
     */
    var tabs = 0
    /**
     * Total number of days from the arguments, copied into each item and sent on click.
     */
    private var num_tabs = 0
    /**
     * Rebuilt on every successful loadDays. The click handler reads it by adapter position, so it
     * must keep the same order as the list given to the adapter.
     */
    var items: MutableList<ModelParce>? = null
    var recyclerView: RecyclerView? = null
    private var livro: String? = null
    private var versaob: String? = null
    /**
     * Language code of the default locale and the first key tried by localizedText; it stays "en"
     * if reading the locale throws.
     */
    private var lingua: String = "en"

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Kept in v because loadDays looks up the progress bar through it, so this must run before
        // loadDays.
        v = inflater.inflate(R.layout.fragment_dias_list_boasnovas, container, false)
        BackupManager(activity)
        // Private preferences that supply the book, version and sort settings here, and the
        // per-line checkbox states in loadDays.
        chkplano = activity?.getSharedPreferences("Options", Context.MODE_PRIVATE)
        chkplano?.edit()
        livro = chkplano?.getString("livro", "01O")
        versaob = chkplano?.getString("versaob", getString(R.string.versaob))
        // Book names for the chosen version; loadDays indexes this array with
        // ThemeHelper.bookIndex to label verse lines. livrosi gets the same length, with every
        // entry null.
        livros = ThemeHelper.bookNames(versaob, activity)
        livrosi = arrayOfNulls(livros.size)
        sort = chkplano?.getInt("sort", 0) ?: 0
        chkplano?.getInt("modo", 0)
        val compraNiv = chkplano?.getBoolean("compra_niv", false) ?: false
        try {
            val current = Locale.getDefault()
            lingua = current.getLanguage()
        } catch (e: Exception) {
        }
        val num = chkplano?.getInt("tabcapo", 0) ?: 0
        val getleng: Array<String> = if (ThemeHelper.isPortuguese(versaob))
            resources.getStringArray(R.array.ablivros_pt)
        else
            resources.getStringArray(R.array.ablivros_en)
        // Bundle.getInt returns 0 for a missing key, so a fragment built without getInstance shows
        // day 0 of the default plan with a total of 0.
        arguments?.let {
            plano = it.getString(ARG_PLANO_COD) ?: "icf_boasvindas_1"
            tabs = it.getInt(ARG_PLANO)
            num_tabs = it.getInt(ARG_PLANO_TAB_TOTAL)
        }
        Log.v("planno GET 2", "CHAMEI UMA " + tabs)
        // Any exception while wiring the list or starting loadDays is only printed, and the
        // inflated view is still returned.
        try {
            Log.v("Plano: ", "" + arguments?.getString(ARG_PLANO_COD) + " " + tabs)
            val res = resources
            val inflati = v
            recyclerView = inflati.findViewById<View>(R.id.myList) as RecyclerView
            recyclerView?.setHasFixedSize(true)
            // Lets a changed row keep its existing view holder during the change animation.
            recyclerView?.itemAnimator = ReuseItemAnimator()
            val mLinearLayoutManager = LinearLayoutManager(activity)
            mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL)
            val index = ThemeHelper.bookIndex(livro)
            var index2 = index
            if (sort == 1) index2 = livrosi.toList().indexOf(index)
            mLinearLayoutManager.scrollToPositionWithOffset(0, 0)
            // Set before loadDays, which assigns the adapter only later, when the fetch succeeds.
            recyclerView!!.layoutManager = mLinearLayoutManager
            loadDays()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return v
    }

    override fun onDestroy() {
        super.onDestroy()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        if (js) {
            js = false
            val fragment = fragmentManager

            fragment?.let {
                val transaction = it.beginTransaction()
                transaction?.let {
                    // Detaching then attaching in one transaction destroys and recreates this
                    // fragment's view, which runs onCreateView and so loadDays again.
                    transaction.detach(this)
                    transaction.attach(this)
                    transaction.commit()
                }
            }

        } else {
            js = true
        }
    }

    companion object {
        private const val ARG_PLANO = "dia_plano"
        private const val ARG_PLANO_COD = "cod_plano"
        private const val ARG_PLANO_TAB_TOTAL = "totaldiasplano"
        /**
         * Stores the plan code, day number and day total under the keys above. For example,
         * getInstance("icf_boasvindas_1", 5, 7) later makes loadDays read document "005" of that
         * plan.
         */
        fun getInstance(plano: String, pos: Int,totalDias:Int): DiasPlanoFragment {
            val pageFrag = DiasPlanoFragment()
            val args = Bundle()
            args.putString(ARG_PLANO_COD, plano)
            args.putInt(ARG_PLANO, pos)
            args.putInt(ARG_PLANO_TAB_TOTAL, totalDias)
            pageFrag.setArguments(args)
            return pageFrag
        }
    }

    fun getLineMap(planData:PlanoInt?, linha:Int): HashMap<String, Any>? {
        return when (linha) {
            0 -> planData?.linha00
            1 -> planData?.linha01
            2 -> planData?.linha02
            3 -> planData?.linha03
            4 -> planData?.linha04
            5 -> planData?.linha05
            6 -> planData?.linha06
            7 -> planData?.linha07
            8 -> planData?.linha08
            9 -> planData?.linha09
            10 -> planData?.linha10
            11 -> planData?.linha11
            12 -> planData?.linha12
            13 -> planData?.linha13
            14 -> planData?.linha14
            15 -> planData?.linha15
            else -> {
                planData?.linha00
            }
        }
    }

    /**
     * Treats cache[tipo] as a map from language code to text and tries lingua, then "en", then
     * "pt", then the fixed "Devocional". For lingua "es" and {"en":"Day 1","pt":"Dia 1"}, the
     * result is "Day 1". A value under tipo that is not a HashMap makes the cast throw.
     */
    fun localizedText(cache: HashMap<String, Any>?, lingua: String, tipo: String): String {
        return (cache?.get(tipo) as HashMap<String, String>?)?.get(lingua)
            ?: (cache?.get(tipo) as HashMap<String, String>?)?.get("en")
            ?: (cache?.get(tipo) as HashMap<String, String>?)?.get("pt")
            ?: "Devocional"
    }

    /**
     * Shows the progress bar and starts an asynchronous read. The list is filled only inside the
     * success listener, so items and the adapter stay unchanged until the result arrives.
     */
    fun loadDays(){
        val db = FirebaseFirestore.getInstance()
        val grupo = db.collection("planos")
        // The day number is left-padded to three digits: tabs 5 gives "005" and tabs 12 gives
        // "012".
        val docRef = grupo.document(plano).collection("dias").document(tabs.toString().padStart(3, '0'))
        val switchView = v.findViewById<ProgressBar>(R.id.progressBarBoas)
        switchView.visibility = View.VISIBLE

        docRef.get().addOnSuccessListener { document ->

            try {
                if (document != null) {
                    Log.v("planno GET", "CHAMEI UMA " + tabs)
                    items = ArrayList()
                    // For a document that does not exist, both planData and getData are null, so
                    // the loop runs zero times and an empty list is shown.
                    val planData = document.toObject(PlanoInt::class.java)

                    val dataSnapshot = document.getData()

                    // The loop bound is the number of top-level fields in the document, and each
                    // index is turned into a line map through getLineMap.
                    for (linha in 0 until (dataSnapshot?.size ?: 0)) {
                        val linhaMap = getLineMap(planData, linha)
                        // A null map or a missing or non-String "cod" throws here. The catch below
                        // logs it and hides the progress bar, so no adapter is set.
                        val cod = linhaMap?.get("cod") as String

                        // Título text
                        if (cod == "texto") {
                            val mycheck = ModelParce()
                            mycheck.name = localizedText(linhaMap, lingua, "titulo")
                            mycheck.checkboxClick = chkplano?.getBoolean(plano + "_" + tabs + "_" + linha, false)
                            mycheck.checkboxTAG = plano + "_" + tabs + "_" + linha
                            mycheck.tag = plano
                            mycheck.namecod = cod
                            mycheck.imgprogress = tabs
                            mycheck.totalplano = num_tabs
                            mycheck.nota = localizedText(linhaMap, lingua, "texto")
                            mycheck.titulobtn = localizedText(linhaMap, lingua, "titulobtn")
                            mycheck.linkbtn = localizedText(linhaMap, lingua, "linkbtn")
                            items?.add(mycheck)
                        }

                        if (cod == "versiculo") {
                            val mycheck = ModelParce()
                            // All three fields must be Strings; a missing or differently typed
                            // value throws and ends the whole day's load in the catch below.
                            val livro2 = linhaMap["livro"] as String
                            val cap = linhaMap["cap"] as String
                            val ver = linhaMap["ver"] as String

                            // With cap "3" and ver "16-18", this gives "<book name> 3:16-18" and
                            // nota "<livro2>_3_16_18"; hyphens in ver become underscores.
                            var lll = livros[ThemeHelper.bookIndex(livro2)] + " " + cap + ":" + ver
                            var nlll = livro2 + "_" + cap + "_" + ver.replace("-", "_")

                            // A verse of "0" marks a whole chapter, so the name drops ":ver" and
                            // nota becomes "<livro2>_3".
                            if(ver == "0"){
                                lll = livros[ThemeHelper.bookIndex(livro2)] + " " + cap
                                nlll = livro2 + "_" + cap
                            }

                            mycheck.name = lll
                            mycheck.checkboxClick = chkplano?.getBoolean(plano + "_" + tabs + "_" + linha, false)
                            mycheck.checkboxTAG = plano + "_" + tabs + "_" + linha
                            mycheck.tag = plano
                            mycheck.namecod = cod
                            mycheck.imgprogress = tabs
                            mycheck.totalplano = num_tabs
                            mycheck.nota = nlll
                            items?.add(mycheck)
                        }

                        if (cod == "video") {
                            val mycheck = ModelParce()
                            // For video lines, the localized "video" value goes into nota and the
                            // title goes into name.
                            val linkurl = localizedText(linhaMap, lingua, "video")
                            mycheck.name = localizedText(linhaMap, lingua, "titulo")
                            mycheck.checkboxClick = chkplano?.getBoolean(plano + "_" + tabs + "_" + linha, false)
                            mycheck.checkboxTAG = plano + "_" + tabs + "_" + linha
                            mycheck.tag = plano
                            mycheck.namecod = cod
                            mycheck.imgprogress = tabs
                            mycheck.totalplano = num_tabs
                            mycheck.nota = linkurl
                            items?.add(mycheck)
                        }

                        if (cod == "imagem") {
                            val mycheck = ModelParce()
                            // Image lines take their localized "link" value as nota.
                            val linkurl = localizedText(linhaMap, lingua, "link")
                            mycheck.name = localizedText(linhaMap, lingua, "titulo")
                            mycheck.checkboxClick = chkplano?.getBoolean(plano + "_" + tabs + "_" + linha, false)
                            mycheck.checkboxTAG = plano + "_" + tabs + "_" + linha
                            mycheck.tag = plano
                            mycheck.namecod = cod
                            mycheck.imgprogress = tabs
                            mycheck.totalplano = num_tabs
                            mycheck.nota = linkurl
                            items?.add(mycheck)
                        }
                    }

                    // The adapter gets a copy of items; the single empty placeholder item is used
                    // only when items is null.
                    recyclerView?.adapter = DayListAdapter(items?.toList() ?: listOf(ModelParce()), requireContext()) { data, position ->

                        Log.e("MyActivity", "Clicked on item  ${data?.checkboxTAG} at position $position")

                        val plano = this.items?.get(position)
                        var t = plano?.namecod ?: "vazio"

                        val activity = activity
                        var i: Intent;
                        // Every code starts with DevPlanoTextoActivity, and the checks below
                        // replace it for versiculo, video and imagem. So texto, an unknown code or
                        // "vazio" opens DevPlanoTextoActivity.
                        if(t=="texto") i = Intent(activity, DevPlanoTextoActivity::class.java)
                        else i = Intent(activity, DevPlanoTextoActivity::class.java);

                        if(t=="versiculo") i = Intent(activity, NewPlanoTexto::class.java);
                        if(t=="video") i = Intent(activity, VideoPlanoActivity::class.java);
                        if(t=="imagem") i = Intent(activity, ImagemPlanoActivity::class.java);

                        i?.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, this@DiasPlanoFragment.plano)
                        i?.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, tabs)
                        i?.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, position)
                        i?.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TOTAL, num_tabs)
                        // Sends the full item list, not just the tapped row; the cast holds
                        // because loadDays assigns an ArrayList.
                        i?.putParcelableArrayListExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL, ArrayList(this.items as ArrayList<ModelParce>))
                        i?.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        startActivity(i)
                    }

                    // The progress bar is hidden here and in the catch below. When the document
                    // is null or the fetch fails, it stays visible.
                    val switchView = v.findViewById<ProgressBar>(R.id.progressBarBoas)
                    switchView.visibility = View.GONE
                } else {
                    Log.d("planno", "No such document")
                }
            } catch (e: java.lang.Exception) {
                Log.e("planno", "Error reading day " + tabs, e)
                switchView.visibility = View.GONE
            }

        }.addOnFailureListener(LogFailureListener)
    }

}
