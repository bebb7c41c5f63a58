/*
 * Shows a single-column list of menu cards built from three parallel resource arrays, opens a
 * different screen depending on which card position is tapped, and lets a signed-in user share an
 * invite link. onCreate reads the "Options" preferences first, because the theme chosen from the
 * stored mode must be applied before setContentView. That same mode is kept in a field and read
 * again by onCreateOptionsMenu to tint icons. The invite path runs from createInviteLink to an
 * asynchronous short-link build; its success callback stores inviteUri and then calls shareInvite.
 * The menu's erase action removes two preference keys, requests a backup and opens a home screen
 * picked by another stored preference.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.app.backup.BackupManager
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.TypedArray
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat

import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink

import app.model.CardInfo as ItemDto
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper

import java.util.ArrayList

class SalMainActivity : AppCompatActivity() {
    /**
     * Both are set in onCreate, and the editor is shared with the erase dialog's handler, which
     * removes keys through it.
     */
    private var prefs: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null

    /**
     * Told through dataChanged that preference data changed, so Android's backup service can
     * schedule a backup.
     */
    private var backupManager: BackupManager? = null
    /**
     * Theme mode read from the "modo" key; 0 keeps the manifest theme, and any value of 1 or more
     * selects a ThemeHelper theme.
     */
    private var mode = 0
    private var adsRemoved: Boolean? = null
    /**
     * Set only by the short-link success callback and read by shareInvite for the link text.
     */
    private var inviteUri: Uri? = null
    /**
     * Stays null when the launching intent has no extras; the value "Aluno" hides both invite
     * controls.
     */
    private var userType: String? = null


    /**
     * Does nothing when no user is signed in. Otherwise it puts the user's uid in the invitedby
     * query parameter, so the link identifies who sent the invite.
     */
    fun createInviteLink() {
        val auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser
        if (currentUser != null) {
            val uid = currentUser.uid
            // Construct the invite link
            val inviteLink =
                "https://app-host.example/?invitedby=$uid"
                // Building the short link is asynchronous and only a success listener is attached,
                // so a failed build leaves inviteUri unchanged and shows no share chooser.
                val dynamicLink = FirebaseDynamicLinks.getInstance()
                    .createDynamicLink()
                    .setLink(Uri.parse(inviteLink))
                    .setDomainUriPrefix("https://app-host-links.example")
                    .setAndroidParameters(
                        DynamicLink.AndroidParameters.Builder(
                            "YOUR_ANDROID_PACKAGE_NAME"
                        ).setMinimumVersion(752).build()
                    )
                    .setIosParameters(
                        DynamicLink.IosParameters.Builder(
                            "YOUR_IOS_BUNDLE_ID"
                        ).setAppStoreId("YOUR_APP_STORE_ID").
                            setMinimumVersion("6.5.5").build()
                    )
                    .buildShortDynamicLink()
                    .addOnSuccessListener(object : OnSuccessListener<ShortDynamicLink> {
                        override fun onSuccess(shortDynamicLink: ShortDynamicLink) {
                            // The link is stored before shareInvite runs because shareInvite reads
                            // it from the field, not from a parameter.
                            inviteUri = shortDynamicLink.shortLink
                            shareInvite()
                        }
                    })
        }
    }

    /**
     * Fills three format strings and sends the subject, a plain body and an HTML body in one
     * ACTION_SEND intent typed text/plain. The system chooser lets the user pick the receiving
     * app.
     */
    fun shareInvite() {
        // The subject carries the signed-in user's display name, which String.format renders as
        // "null" when it is absent.
        val inviteTitle = String.format(getString(R.string.sal_convida_subject), FirebaseAuth.getInstance().currentUser?.displayName)
        val inviteMessage = String.format(getString(R.string.sal_convida_corpo), inviteUri.toString())
        val htmlMessage = String.format(getString(R.string.sal_convida_corpo_html), inviteUri.toString())
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(Intent.EXTRA_TEXT, inviteMessage)
        shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, htmlMessage)
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, inviteTitle)
        shareIntent.type = "text/plain"
        startActivity(
            Intent.createChooser(
                shareIntent,
                getString(R.string.sal_convite)
            )
        )
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        backupManager = BackupManager(this)
        prefs = getSharedPreferences("Options", 0)
        prefsEditor = prefs?.edit()
        // no ads
        adsRemoved = prefs?.getBoolean("compra_noads", false)
        // Read before setContentView so the theme set just below applies to the inflated layout.
        mode = prefs?.getInt("modo", 0)!!
        val versaob = prefs?.getString("versaob", getString(R.string.versaob))
        if (mode >= 1) {
            setTheme(ThemeHelper.themeFor(mode, true))
        }

        setContentView(R.layout.activity_sal_main)
        val extras = intent.extras
        // When extras exist but lack "tipo", the default "Professor" is used. With no extras at
        // all, userType remains null.
        if (extras != null) {
            userType = extras.getString("tipo", "Professor")
        }
        val recyclerView = findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView)
        recyclerView.setHasFixedSize(true)
        // A span count of 1 makes this grid a plain vertical list.
        val layoutManager = androidx.recyclerview.widget.GridLayoutManager(this, 1)
        layoutManager.setOrientation(androidx.recyclerview.widget.GridLayoutManager.VERTICAL)
        findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView)
            .setLayoutManager(layoutManager)
        //add ItemDecoration
        val dividerItemDecoration: androidx.recyclerview.widget.DividerItemDecoration =
            androidx.recyclerview.widget.DividerItemDecoration(
                this,
                layoutManager.getOrientation()
            )
        findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView)
            .addItemDecoration(dividerItemDecoration)
        // The three arrays are read in parallel by index over titulos, so the other two must hold
        // at least as many entries. A missing image resource yields -1.
        val titulos: Array<String> = getResources().getStringArray(R.array.sal_menu_titulos)
        val desctitulos: Array<String> = getResources().getStringArray(R.array.sal_menu_desctitulos)
        val imagens: TypedArray = getResources().obtainTypedArray(R.array.sal_menu_imagens)
        for (i in titulos.indices) {
            val itemDto =
                ItemDto(imagens.getResourceId(i, -1), titulos[i], desctitulos[i], null)
            items.add(itemDto)
        }
        // The TypedArray must be recycled once the resource ids have been copied into the items.
        imagens.recycle()

        // The click callback receives the item and its position. Positions are tied to the order
        // of sal_menu_titulos, and positions above 4 only log.
        findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView)
            .setAdapter(
                MainItemAdapter(
                    items,
                    this
                ) { itemDto, i ->
                    Log.e(
                        "MyActivity",
                        "Clicked on item  " + itemDto.titleLabel + " at position " + i
                    )
                    // Positions 0 and 1 open the same screen, and the "tipoID" extra carries the
                    // position so that screen can tell them apart.
                    if (i == 0) {
                        val intent = Intent(this, SalUsarctivity::class.java)
                        intent.putExtra("tipoID", i)
                        startActivity(intent)
                    }
                    if (i == 1) {
                        val intent = Intent(this, SalUsarctivity::class.java)
                        intent.putExtra("tipoID", i)
                        startActivity(intent)
                    }
                    // This branch always passes "Professor", whatever userType holds.
                    if (i == 2) {
                        val intent = Intent(this, SalAulasActivity::class.java)
                        intent.putExtra("tipo", "Professor")
                        startActivity(intent)
                    }
                    if (i == 3) {
                        val intent = Intent(this, SalListaAlunosActivity::class.java)
                        startActivity(intent)
                    }
                    // Position 4 hands a web URL to whichever app handles ACTION_VIEW.
                    if (i == 4) {
                        val webIntent = Intent(Intent.ACTION_VIEW)
                        webIntent.setData(Uri.parse("https://m.me/YOUR_PAGE_ID"))
                        startActivity(webIntent)
                    }
                })

        // The frame and the button both start the same invite flow, so either one triggers it.
        findViewById<android.widget.FrameLayout>(R.id.frameLayout).setBackgroundColor(ThemeHelper.attrColor(this, com.google.ads.mediation.inmobi.R.attr.colorAccent))
        findViewById<android.widget.FrameLayout>(R.id.frameLayout).setOnClickListener {
            createInviteLink()
        }
        findViewById<android.widget.Button>(R.id.buttonInvite).setOnClickListener {
            createInviteLink()
        }
        // For "Aluno" users both invite entry points are hidden, so createInviteLink cannot be
        // reached from this screen.
        if (userType == "Aluno") {
            findViewById<android.widget.FrameLayout>(R.id.frameLayout).setVisibility(
                View.GONE)
            findViewById<android.widget.Button>(R.id.buttonInvite).setVisibility(
                View.GONE)
        }

    }

    /**
     * Filled during onCreate and passed to the adapter. Kotlin initializes it when the instance is
     * constructed, so it exists before onCreate runs even though it is declared after it.
     */
    private val items = ArrayList<ItemDto>()

    /**
     * In dark modes, as judged by ThemeHelper.isDarkMode, every menu icon is tinted white.
     * mutate() keeps the tint from changing the shared drawable state that other users of the same
     * icon resource see.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.history, menu)
        val color = ThemeHelper.isDarkMode(mode)
        if (color) {
            for (i in 0 until menu.size()) {
                val item = menu.getItem(i)
                val icon: Drawable? = item.getIcon()
                if (icon != null) {
                    icon.mutate()
                    icon.setColorFilter(
                        ContextCompat.getColor(
                            this,
                            R.color.white
                        ),
                        PorterDuff.Mode.SRC_ATOP
                    )
                }
            }
        }
        return true
    }

    /**
     * Only delegates to the superclass; this screen releases nothing itself.
     */
    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * The erase item asks for confirmation in a dialog and changes preferences only if the
     * positive button is pressed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.erasehistory -> {
                val builder = AlertDialog.Builder(this)
                builder.setTitle(getString(R.string.sal_remover_prof_title))
                builder.setMessage(getString(R.string.sal_remover_prof_message))
                builder.setPositiveButton(
                    getString(R.string.sal_remover),
                    object : DialogInterface.OnClickListener {
                        // Both keys are removed first and then apply() writes them asynchronously,
                        // so the removal is queued before the backup request and the relaunch.
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            if (prefsEditor != null) {
                                prefsEditor!!.remove("sal_professor")
                            }
                            if (prefsEditor != null) {
                                prefsEditor!!.remove("sal_professor_key")
                            }
                            if (prefsEditor != null) {
                                prefsEditor!!.apply()
                            }

                            if (backupManager != null) backupManager!!.dataChanged()
                            // Defaults to 1 when the key or prefs is missing. For example, 1 opens
                            // YourAppMainActivityDrawer, and a stored 2 keeps YourAppMainActivity.
                            val escolheumenu =
                                if (prefs != null) prefs!!.getInt("escolheumenu", 1) else 1
                            var intent1 = Intent(
                                getApplicationContext(),
                                YourAppMainActivity::class.java
                            )
                            if (escolheumenu == 1) intent1 = Intent(
                                getApplicationContext(),
                                YourAppMainActivityDrawer::class.java
                            )
                            // The intent is built from the application context and carries
                            // FLAG_ACTIVITY_NEW_TASK. This activity is not finished here.
                            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(intent1)
                        }
                    })
                // Cancel only dismisses the dialog and leaves the preferences untouched.
                builder.setNegativeButton(
                    getString(android.R.string.cancel),
                    DialogInterface.OnClickListener { dialog, which ->
                        // do nothing
                    })
                builder.show()
                true
            }

            // The toolbar's up arrow behaves the same as the back button.
            android.R.id.home -> {
                onBackPressed()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Only delegates to the superclass; nothing is saved on pause or restored on resume.
     */
    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }
}
