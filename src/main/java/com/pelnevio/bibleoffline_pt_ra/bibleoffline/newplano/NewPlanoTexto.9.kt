package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import android.app.backup.BackupManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.database.Cursor
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.R.id as ViewIds
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.adapter.BookmarkAdapter
import com.facebook.CallbackManager
import com.facebook.share.widget.ShareDialog
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import app.model.ListItemInfo
import app.model.VideoInfo2
import app.model.VerseData
import d.v.a.a.h_2
import java.util.ArrayList

/**
 * Screen for one entry of a reading plan. The entries come from a bookmark list passed in the
 * intent or, failing that, from a string-array resource. chapterIndex selects which entry is
 * shown.
 */
class NewPlanoTexto : AppCompatActivity() {
    private var fontSize: Float? = null
    private var chapterIndex = 0
    private var fontScale: Float? = null
    private var endPage = 0
    lateinit var colorLayout: LinearLayout
    private var cachedCount = 0
    lateinit var bookNames : Array<String>
    lateinit var bookLabels: Array<String?>
    lateinit var aponotes : Array<String>
    lateinit var chapterIds: Array<Int?>
    lateinit var notiTexts: Array<String>
    lateinit var planVersions: Array<Int?>
    lateinit var noteCounts: Array<Int?>
    lateinit var commentFlags: Array<Int?>
    private lateinit var adView: AdView
    private var context: Context? = null
    private var preferences: SharedPreferences? = null
    private var accentColor = 0
    private var prefsEditor: SharedPreferences.Editor? = null
    private var bookmarks: ArrayList<ListItemInfo>? = null
    private var backupManager: BackupManager? = null
    private var coreNames: MutableList<String>? = null
    lateinit var bookMenuItem: MenuItem
    private var chapterMenuItem: MenuItem? = null
    private var verseMenuItem: MenuItem? = null
    lateinit var progressBar : ProgressBar
    private var verseCursor: Cursor? = null
    private var noteCursor: Cursor? = null
    private var apoEnabled: Boolean? = null
    lateinit var bookNames2 : Array<String>
    lateinit var avaButton: FloatingActionButton
    lateinit var fabVolume : FloatingActionButton
    lateinit var fabVideo : FloatingActionButton
    private var bookCode : String? = null
    private lateinit var notesScroll: ScrollView
    private lateinit var notesText: TextView
    private var versionLabel: String? = null
    private var passageTitle: String? = null
    private var isPlaying = false
    lateinit var audioPath: String
    private var boxedL: Int? = null
    lateinit var audioUrl : String
    private var verseCount = 0
    lateinit var callbackManager : CallbackManager
    private var fontType: Int = 0
    lateinit var shareDialog : ShareDialog
    private var boxedQ: Int? = null
    private var bookIndex : Int? = null
    private var bookNumber: Int? = null
    private var bannerRect : Boolean = false
    private var boxedT: Int? = null
    private var analytics: FirebaseAnalytics? = null
    private var backColor: Int? = null
    private var verses: MutableList<VerseData>? = null
    private var verseIndex = 0
    private var adapter: BookmarkAdapter? = null
    private var boxedW: Int? = null
    private var hasSelection = false
    private var nivPurchased: Boolean? = null
    private var chapterLabel : String? = null
    private var boxedZ: Boolean? = null
    private var indexZ : Int = 0
    private val typefaces = arrayOf(Typeface.DEFAULT, Typeface.MONOSPACE, Typeface.SANS_SERIF, Typeface.SERIF)
    private var versionCode: String = "acf"
    private var chapter = 1
    private var audioStart = 1
    private var verseStart = 1
    private var verseKey: String? = null
    private var autoPlay: Boolean? = null


   companion object {
       private val logTag = NewPlanoTexto::class.java.simpleName

        val currentWeek: Int
            get() = getSizeValue()
    }


    /**
     * Order matters here. Preferences are read first, then the theme is applied, then the plan
     * entries are parsed and one is selected, and only then are the views inflated and wired.
     * Later steps read fields set by earlier ones.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        callbackManager = CallbackManager.Factory.create()
        shareDialog = ShareDialog(this)

        context = this
        backupManager = BackupManager(context)

        // Setup preferences
        preferences = this.getSharedPreferences("Options", Context.MODE_PRIVATE)

        prefsEditor = preferences!!.edit()

        preferences?.getBoolean("salvarads", false)!!

        bookCode = preferences?.getString("livro", "01O")
        chapter = preferences?.getInt("cap", 1) ?: 1
        audioStart = preferences?.getInt("ver", 1) ?: 1
        Log.v(logTag, "CAP $chapter")
        Log.v(logTag, "VER $audioStart")
        fontSize = preferences?.getFloat("fonte",18F)!!
        preferences?.getInt("espac", 0)
        fontType = preferences?.getInt("fonte_tipo", 0)!!
        boxedL = preferences?.getInt("modo", 0)!!
        boxedQ = preferences?.getInt("power", 0)!!
        boxedT = preferences?.getInt("rtitulos", 0)!!
        preferences?.getInt("news2_762", 0)
        preferences?.getBoolean("config_first", false)
        versionCode = preferences?.getString("versaob", getString(R.string.versaob)).toString()
        preferences?.getBoolean("deep_link", false)
        bookNumber = preferences?.getInt("full", 0)!!
        preferences?.getString("history", "[\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\",\"01O@1@1@1434724751\"]")
        // backColor is derived from the saved book code, before a plan entry replaces bookCode.
        backColor = ThemeHelper.bookCodeToNumber(bookCode)

        verseIndex = 0
        preferences?.getInt("rinvite", 0)
        nivPurchased = preferences?.getBoolean("compra_niv", false)!!

        fontScale = preferences?.getFloat("speed_tipo",1.0f)!!


        // Provisional keys built from the saved book and chapter. They are replaced once a plan
        // entry is selected.
        audioPath = "read_" + bookCode + "_" + chapter
        audioUrl = "readtotal_" + bookCode!!
        isPlaying = preferences?.getBoolean(this.audioPath, false)!!
        boxedZ = preferences?.getBoolean("jesus_red", true)!!
        apoEnabled = preferences?.getBoolean("compra_apostolica", false)!!
        hasSelection = preferences?.getBoolean("compra_noads", false)!!


        // The theme is set before setContentView so the inflated views pick it up. Mode 0 keeps
        // the manifest theme.
        if (boxedL!! >= 1) {
            setTheme(ThemeHelper.themeFor(boxedL, true))
        }

        applyThemeSettings()


        val remoteConfig = FirebaseRemoteConfig.getInstance()
        bannerRect = remoteConfig.d("bannerrect")

        val extras = intent

        indexZ =  extras.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, 0)
        chapterLabel =  extras.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO)
        chapterIndex =  extras.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, 0)
        cachedCount = extras.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_POS, 0)
        bookmarks = extras.getParcelableArrayListExtra<ListItemInfo>(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL)

        if (bookmarks != null) {
            coreNames = ArrayList()

            endPage = bookmarks?.size ?: 0

            for (w in 0 until endPage) {

                // A null bookmark or namecod becomes "zerado", which falls into the placeholder
                // branch.
                val namecod =  bookmarks?.get(w)?.namecod ?: "zerado"

                if (namecod.contentEquals("versiculo")) {
                    // Only items whose namecod is "versiculo" carry a usable reference in nota.
                    // The rest get "01O_1_1", so position w still matches bookmark w.
                    coreNames?.add(w, (bookmarks?.get(w)?.nota ?: "01O_1_1"))
                } else {
                    coreNames?.add(w, "01O_1_1")
                }
            }
        } else {
            try {
                val res = resources
                // The resource name comes from the intent's EXTRA_PLANO. Item indexZ of that array
                // is one plan day, with entries separated by ';'. Any failure leaves coreNames
                // unset and endPage at 0.
                val changelog = res.obtainTypedArray(res.getIdentifier(chapterLabel, "array", packageName))
                coreNames = changelog.getString(indexZ)?.split(";")?.toMutableList()
                endPage = coreNames?.size ?: 0
            } catch (e: Exception) {
            }
        }

        // These four arrays are parallel and indexed by plan entry, so all share length endPage.
        bookLabels = arrayOfNulls(endPage)
        planVersions = arrayOfNulls(endPage)
        chapterIds = arrayOfNulls(endPage)
        commentFlags = arrayOfNulls(endPage)

        // Each entry is "book_chapter[_firstVerse[_lastVerse]]"
        for (x in 0 until endPage) {
            // A "01O_3" entry gives book 01O, chapter 3, verses 1 to 200. "01O_3_5" gives verses 5
            // to 5, and "01O_3_5_12" gives 5 to 12. Each entry needs at least a book and a numeric
            // chapter, and any numeric part that is not an integer throws here outside any try.
            val coreNamesEach : Array<String>? = coreNames?.get(x)?.split("_")?.toTypedArray()

            bookLabels[x] = coreNamesEach?.get(0)
            chapterIds[x] = coreNamesEach?.get(1)?.toInt()
            planVersions[x] = 1
            commentFlags[x] = 1

            if ((coreNamesEach?.size ?: 0) >= 3) {
                planVersions[x] = coreNamesEach?.get(2)?.toInt()
                if ((coreNamesEach?.size ?: 0) >= 4) {
                    commentFlags[x] = coreNamesEach?.get(3)?.toInt()
                } else {
                    // With only a first verse, the last verse equals the first, so one verse is
                    // shown.
                    commentFlags[x] = planVersions[x]
                }
            } else {
                // With no verse range, the entry is read as verses 1 to 200.
                planVersions[x] = 1
                commentFlags[x] = 200
            }
        }


        // Only negative values are clamped. chapterIndex must still be below endPage, or the
        // lookups below throw.
        if (chapterIndex < 0) {
            chapterIndex = 0
        }

        bookCode = bookLabels[chapterIndex]
        chapter = chapterIds[chapterIndex] ?: 1
        audioStart = planVersions[chapterIndex] ?: 1
        // A null last verse falls back to the first verse.
        verseStart = commentFlags[chapterIndex] ?: audioStart
        Log.v("NewPlanoTexto", "$audioStart" + " - " + "$verseStart")
        // Both keys are rebuilt from the selected entry because the values from preferences above
        // may name another book or chapter. isPlaying is re-read for the same reason.
        audioPath = "read_" + bookCode + "_" + chapter
        audioUrl = "readtotal_" + bookCode
        isPlaying = preferences?.getBoolean(audioPath, false)!!



        // Each entry is split on ';'. Field 0 is matched against versionCode and field 2 becomes
        // versionLabel, so a matching entry needs at least three fields. With no match,
        // versionLabel stays null.
        val listPanelItemsString = resources.getStringArray(R.array.pref_lang_new)
        val list = listPanelItemsString.toList()
        val listPanelItems = ArrayList(list)
        val array = arrayOfNulls<String>(listPanelItems.size)
        listPanelItems.toArray(array)
        for (i in array.indices) {

            val stringBuilder = array[i] ?.split(";")
            val aRR = stringBuilder?.get(0)
            if (aRR?.contentEquals(versionCode)!!) {
                versionLabel = stringBuilder!![2]
            }

        }

        bookIndex = 0

        // Only the value 1 of the "full" preference gives fullscreen. Any other value forces the
        // status bar to show.
        if (bookNumber == null || bookNumber!!.toInt() != 1) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        setContentView(R.layout.mainnew_fragment_new2)
        val filter = findViewById<ConstraintLayout>(R.id.InnerRelativeLayoutAD)
        var auxZ = ""




        title = ""

        val drawableRs = GridLayoutManager(this, 1)
        drawableRs.D2(LinearLayoutManager.VERTICAL)
        val recyclerView = findViewById<RecyclerView>(ViewIds.recyclerView)
        recyclerView.setLayoutManager(drawableRs)

        // hasSelection holds the "compra_noads" flag. The scroll listener and the banner are only
        // set up when it is false.
        if (hasSelection == false) {
            Log.v("ads", "Entrei Scroll -1")
            if (bannerRect == true) {
                Log.v("ads", "Entrei Scroll 0")
                // Hides the banner while an ad item of the list is on screen
                findViewById<RecyclerView>(ViewIds.recyclerView).k(object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        super.onScrollStateChanged(recyclerView, newState)
                        Log.v("ads", "Entrei Scroll 1")
                    }
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        try {
                            if (!isBannerBlocked()) {
                                (recyclerView.getLayoutManager() as GridLayoutManager).let {
                                    val iList = it.c2()
                                    val qList = it.Z1()
                                    setAdInList( false)
                                    var row = qList
                                    // Walks rows qList through iList inclusive. If any of them is
                                    // an ad item (publicidade), the banner container is hidden and
                                    // the banner paused.
                                    while (row <= iList) {
                                        val message: VerseData = verses!!.get(row)
                                        if (message.publicidade) {
                                            setAdInList( true)
                                            // adView is lateinit and only assigned further down,
                                            // inside a try, so scroll events can arrive while it
                                            // is still unset.
                                            if (this@NewPlanoTexto::adView.isInitialized) {
                                                findViewById<FrameLayout>(ViewIds.ad_view_container).setVisibility(View.INVISIBLE)
                                                adView.pause()
                                            }
                                        }
                                        if (row == iList) {
                                            break
                                        }
                                        row++
                                    }
                                    // When no ad row remains in that range, the banner is shown
                                    // and resumed again. It is only shown if it was hidden by this
                                    // listener.
                                    if (!isAdInList() && this@NewPlanoTexto::adView.isInitialized && findViewById<FrameLayout>(ViewIds.ad_view_container).getVisibility() == View.INVISIBLE) {
                                        findViewById<FrameLayout>(ViewIds.ad_view_container).setVisibility(View.VISIBLE)
                                        adView.resume()
                                    }

                                }
                            }
                        } catch (e: Exception) {

                        }
                    }
                })
            }
        }
        // verses starts empty here. The scroll listener above reads it with !!, so it must stay
        // non-null from this point on.
        verses = ArrayList<VerseData>()
        initAdapter()

        progressBar = this.findViewById<View>(com.tappx.sdk.android.R.id.progressBar) as ProgressBar

        // "power" set to 1 keeps the screen on while this screen is shown.
        if (boxedQ != null && boxedQ!!.toInt() == 1) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }


        analytics = FirebaseAnalytics.getInstance(this)
        colorLayout = findViewById(R.id.hscrollcores)
        notesScroll = findViewById(R.id.scrollnotas)
        notesText = findViewById(R.id.textnotas)
        // Notes use a size two points below the verse font. The default 18 gives 16.
        notesText.textSize = fontSize!! - 2
        // fontType indexes the four typefaces, so only 0 to 3 are valid.
        notesText.typeface = typefaces[fontType]


       val fabcopiarnota = findViewById<FloatingActionButton>(R.id.fabcopiarnota)
       fabcopiarnota.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                copyNote()
            }
        })

        val fabshare = findViewById<FloatingActionButton>(R.id.fabsharenota)
        fabshare.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                shareNote()
            }
        })
        val fabbuy = findViewById<FloatingActionButton>(R.id.fabbuy)
        fabbuy.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showBuyDialog()
            }
        })

        // Books with notes show the copy and share buttons. Otherwise only the buy button is
        // shown.
        if (!ThemeHelper.hasNotes(bookCode, apoEnabled)) {
            fabcopiarnota.l()
            fabshare.l()
            fabbuy.t()
        } else {
            fabcopiarnota.t()
            fabshare.t()
            fabbuy.l()
        }


        notesText.setTextColor(ThemeHelper.textColor(this, boxedL))
       filter.setBackgroundColor(ThemeHelper.backgroundColor(this, boxedL))
        colorLayout.setBackgroundColor(ThemeHelper.panelColor(this,boxedL))
        findViewById<RecyclerView>(ViewIds.colorsRecycler).setBackgroundColor(ThemeHelper.panelColor(this,boxedL))
        findViewById<LinearLayout>(ViewIds.bottomBar).setBackgroundColor(ThemeHelper.panelColor(this,boxedL))
        findViewById<ImageButton>(ViewIds.toolAudio).setColorFilter (ThemeHelper.textColor(this, boxedL), PorterDuff.Mode.SRC_ATOP)
        findViewById<ImageButton>(ViewIds.toolColors).setColorFilter (ThemeHelper.textColor(this, boxedL), PorterDuff.Mode.SRC_ATOP)
        findViewById<ImageButton>(ViewIds.toolCopy).setColorFilter (ThemeHelper.textColor(this, boxedL), PorterDuff.Mode.SRC_ATOP)
        findViewById<ImageButton>(ViewIds.toolShare).setColorFilter (ThemeHelper.textColor(this, boxedL), PorterDuff.Mode.SRC_ATOP)
        findViewById<ImageButton>(ViewIds.toolBookmark).setColorFilter (ThemeHelper.textColor(this, boxedL), PorterDuff.Mode.SRC_ATOP)
        findViewById<ImageButton>(ViewIds.toolNotes).setColorFilter (ThemeHelper.textColor(this, boxedL), PorterDuff.Mode.SRC_ATOP)
        findViewById<ImageButton>(ViewIds.toolFont).setColorFilter (ThemeHelper.textColor(this, boxedL), PorterDuff.Mode.SRC_ATOP)


        // This overrides the panel background set just above, for this version only.
        if (versionCode.contentEquals("apostolica")) {
            colorLayout.setBackgroundColor(ThemeHelper.backgroundColor(this, boxedL))
            findViewById<RecyclerView>(ViewIds.colorsRecycler).setBackgroundColor(ThemeHelper.panelColor(this,boxedL))
            notesScroll.setBackgroundResource(ThemeHelper.backgroundResource(this,boxedL))
        }

        bookNames2 = ThemeHelper.langlivros(versionCode, context!!)

        loadMarkerColors()

        val buttonPlay = findViewById<ImageButton>(ViewIds.playButton)
        buttonPlay.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startAudio()
            }
        })

        val buttonShare = findViewById<ImageButton>(ViewIds.shareButton)
        buttonShare.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                shareVerses()
            }


        })

        val buttonCopy = findViewById<ImageButton>(ViewIds.copyButton)
        buttonCopy.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                copyVerses()
            }


        })

        val buttonRefresh = findViewById<ImageButton>(ViewIds.refreshButton)

        buttonRefresh.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                refreshCores()
            }
        })

        val buttonBack = findViewById<ImageButton>(ViewIds.backButton)

        buttonBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                goBack(true)
            }
        })




        avaButton = findViewById<FloatingActionButton>(R.id.fabava)
        avaButton.backgroundTintList = ColorStateList.valueOf(ThemeHelper.colorFromAttr(this, com.google.ads.mediation.inmobi.R.attr.colorAccent))
        var res2 = h_2.b(resources, R.drawable.ic_chevron_right_black_24dp, theme)

        // The last plan entry shows a check mark instead of the next arrow.
        if (chapterIndex == endPage - 1)
            res2 = h_2.b(resources, R.drawable.ic_check_black_24dp, theme)

        res2!!.setColorFilter(
                ContextCompat.d(this, R.color.white),
                PorterDuff.Mode.SRC_ATOP
        )
        avaButton.setImageDrawable(res2)


        avaButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                setAudioPlaying()
            }
        })
        avaButton.bringToFront()



        fabVolume = findViewById(R.id.fabvol)
        fabVolume.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showAudioSnackbar()
            }
        })
        fabVolume.bringToFront()

        fabVideo = findViewById(R.id.fabvideo)
        fabVideo.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                updateVideoButton()
            }
        })
        fabVideo.bringToFront()

        findViewById<CoordinatorLayout>(ViewIds.coordinatorLayout).bringToFront()

        try {
            // When both checks pass, the English key is the one that is kept.
            if (ThemeHelper.isPortugueseVersion(versionCode)) {
                auxZ = "livro_" + bookCode
            }
            if (ThemeHelper.isEnglishVersion(versionCode)) {
                auxZ = "livro_en_" + bookCode
            }
            if (auxZ.contains("livro")) {
                var jsonFileString = "{}"
                // An empty remote value is replaced by "{}" so Gson still returns an object.
                if (remoteConfig.getString(auxZ).length != 0)
                    jsonFileString = remoteConfig.getString(auxZ)
                val rotuloLista = Gson().fromJson(jsonFileString, VideoInfo2::class.java)
                // Chapters are 1-based. Chapter 3 reads index 2, so it needs at least three video
                // entries. Otherwise verseKey stays null.
                if (rotuloLista != null && rotuloLista.getVideo().size >= chapter) {
                    verseKey = rotuloLista.getVideo()[chapter - 1]
                }
            }
        } catch (e: Exception) {
        }

        setLayoutVisible(true)

        // The first plan entry hides the volume button.
        if (chapterIndex == 0)
            fabVolume.l()

        Log.v(logTag, "onCreateView 1 Antes AD")

        if (!hasSelection) {
            try {

                // The banner is only built for users without the no-ads purchase. A failure here
                // leaves adView unassigned, which the isInitialized checks above account for.
                adView = AdView(this)
                adView.setAdListener(object : AdListener() {
                    override fun onAdLoaded() {
                        findViewById<FrameLayout>(com.pelnevio.bibleoffline_pt_ra.R.id.ad_view_container)!!.setBackgroundColor(android.graphics.Color.BLACK)


                    }
                })



                val layoutAD = findViewById<FrameLayout>(ViewIds.ad_view_container)
                layoutAD!!.addView(adView)


                // This listener is never removed and fires on every layout pass of the container.
                layoutAD.getViewTreeObserver().addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // Loads the banner once, after the first layout pass
                        if (!isAdLoaded()) {
                            setAdFrameVisible( true)
                            loadAdIfNeeded()
                        }
                    }
                })
            } catch (e: Exception) {

        }
            } else {
            // With the no-ads purchase, the banner container takes no space at all.
            val layoutAD = findViewById<FrameLayout>(com.pelnevio.bibleoffline_pt_ra.R.id.ad_view_container)
            layoutAD.visibility = View.GONE
        }


        val hideButton = findViewById<ImageButton>(ViewIds.hideButton)
        hideButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                hideControlsStatic()
            }
        })

        // Started last, after the adapter, views and ad container exist.
        LoadTask().execute()

        getSupportActionBar()!!.r(true)



    }

}
