/*
 * Lists the signed-in user's students from a Firebase Realtime Database node and lets that user
 * share an invite link. onCreate reads the stored options to pick a theme, sets up a grid with one
 * or two columns depending on orientation, shows a progress bar and calls loadStudents.
 * loadStudents reads the node once and hands the students to a NotesAdapter; tapping a student
 * opens SalListaAlunosAulasActivity with that student's key and name. The invite layout and button
 * both call buildInviteLink, which creates a short dynamic link, stores it in inviteUri and only
 * then calls shareInvite, so shareInvite relies on that order.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.app.backup.BackupManager
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.pelnevio.bibleoffline_pt_kja.R
import com.google.android.gms.ads.AdView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks

import app.model.UserProfile

class SalListaAlunosActivity : AppCompatActivity() {
    private var prefs: SharedPreferences? = null
    /**
     * Theme mode read from "modo"; values of 1 or more select a theme through ThemeHelper, while 0
     * keeps the default theme.
     */
    private var mode: Int = 0
    private var compraNoAds: Boolean? = null
    /**
     * Assigned by buildInviteLink's success callback and read by shareInvite right after it.
     */
    private var inviteUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BackupManager(this)
        prefs = getSharedPreferences("Options", 0)
        prefs?.edit()

        compraNoAds = prefs?.getBoolean("compra_noads", false)


        // prefs was assigned just above, so the safe call yields the stored int, or 0 when nothing
        // is stored.
        mode = prefs?.getInt("modo", 0)!!
        prefs?.getString("versaob", getString(R.string.versaob))

        // setTheme runs before setContentView so the inflated views pick up the chosen theme.
        if (mode >= 1)
            setTheme(ThemeHelper.themeFor(mode, true))

        setContentView(R.layout.sal_lista_alunos)

        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        // Portrait keeps one column; landscape replaces the manager with a two-column grid, for
        // example two student cards per row.
        var layoutManager = GridLayoutManager(this, 1)
        val res = resources
        if (res.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutManager = GridLayoutManager(this, 2)
        }
        layoutManager.orientation = LinearLayoutManager.VERTICAL

        findViewById<RecyclerView>(R.id.recyclerView).setLayoutManager(layoutManager)

        // Stays visible until the database read succeeds or is cancelled, or until the signed-out
        // branch hides it.
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        loadStudents()


        findViewById<AdView>(R.id.adView).visibility = View.GONE

        findViewById<FrameLayout>(R.id.inviteLayout).setBackgroundColor(
            ThemeHelper.attrColor(this,

            R.attr.colorAccent))

        findViewById<FrameLayout>(R.id.inviteLayout).setOnClickListener {
            buildInviteLink()
        }

        findViewById<Button>(R.id.inviteButton).setOnClickListener {
            buildInviteLink()
        }

    }
    override fun onDestroy() {
        super.onDestroy()
    }
    override fun onPause() {
        super.onPause()
    }
    override fun onResume() {
        super.onResume()

    }

    /**
     * Reads the current user's listaalunos node once with a single-value listener, so later
     * database changes do not refresh the list. When no user is signed in, it shows the empty card
     * and hides the progress bar.
     */
    fun loadStudents() {
        val database = FirebaseDatabase.getInstance("https://gep-database.example/")
        val myRef = database.getReference("")
        val auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser
        if (currentUser != null) {
            myRef.child("gep").child("users").child(currentUser.uid).child("listaalunos").
            addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    var listaAlunos: ArrayList<UserProfile?> = ArrayList()
                    Log.v("Entrei", "3")
                    for (snapshot in dataSnapshot.children) {
                        var alunoatual = snapshot.getValue(UserProfile::class.java)
                        if (alunoatual != null) {
                            // The child key is copied in so the click handler can pass it on as
                            // "userkey".
                            alunoatual.key = snapshot.key
                        }
                        // Children with cancelado true are skipped, while a child that maps to
                        // null counts as not cancelled and is still added. For example, children A
                        // (false), B (true) and an unmappable C give the list [A, null].
                        if (!(alunoatual?.cancelado ?: false)) {
                            listaAlunos.add(alunoatual)
                        }
                    }

                    // The list is never null here, so this only tests for emptiness: with no
                    // students the card is shown, otherwise it is hidden.
                    if (listaAlunos.isNullOrEmpty()) {
                        findViewById<CardView>(R.id.card_view_lista).visibility = View.VISIBLE
                    } else {
                        findViewById<CardView>(R.id.card_view_lista).visibility = View.GONE
                    }

                    // The lambda's aluno is nullable because the list may hold null entries, so
                    // the key and name extras may be null.
                    findViewById<RecyclerView>(R.id.recyclerView).adapter = NotesAdapter(listaAlunos, this@SalListaAlunosActivity) { aluno,position ->
                        Log.e("MyActivity", "Clicked on item  " + aluno?.displayName + " at position " + position)

                        val intentLista = Intent(
                            this@SalListaAlunosActivity,
                            SalListaAlunosAulasActivity::class.java
                        )
                        intentLista.putExtra("userkey", aluno?.key)
                        intentLista.putExtra("nomealuno", aluno?.displayName)
                        startActivity(intentLista)

                     }
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                }

                // On cancellation only the progress bar is hidden; the card and adapter keep
                // whatever state they had.
                override fun onCancelled(databaseError: DatabaseError) {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                }
            })
        } else {
            findViewById<CardView>(R.id.card_view_lista).visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }
    }

    /**
     * Does nothing when no user is signed in. The long link carries the inviter's uid as
     * invitedby, and the request is turned into a short link asynchronously.
     */
    fun buildInviteLink() {
        val auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser
        if (currentUser != null) {
            val uid = currentUser.uid
            val baseUrl = "https://invite.example/?invitedby=$uid"
            val db = FirebaseDynamicLinks.getInstance()

            db.createDynamicLink()
                .setLink(Uri.parse(baseUrl))
                .setDomainUriPrefix("https://links.example")
                // Open links with this app on Android
                .setAndroidParameters(
                    DynamicLink.AndroidParameters.Builder("com.example.android")
                        .setMinimumVersion(752)
                        .build()
                )
                // Open links with the iOS app
                .setIosParameters(
                    DynamicLink.IosParameters.Builder("com.example.ios")
                        .setAppStoreId("YOUR_APP_STORE_ID")
                        .setMinimumVersion("6.5.5")
                        .build()
                )
                .buildShortDynamicLink()
                .addOnSuccessListener { shortDynamicLink ->
                    inviteUri = shortDynamicLink.shortLink
                    // Runs only after inviteUri has been set from the short link; sharing happens
                    // only on success.
                    shareInvite()
                }

        }

    }

    /**
     * Builds a subject from the user's display name and plain-text and HTML bodies around the
     * link, then shows a chooser for ACTION_SEND.
     */
    fun shareInvite() {
        val auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser
        val displayName = currentUser?.displayName
        val dynamicLink = inviteUri
        val subject = String.format(
            getString(R.string.sal_convida_subject),
            displayName
        )
        // String templating turns the Uri into text, so a null inviteUri would appear as the text
        // null.
        val invitationLink = "$dynamicLink"
        val msg = String.format(getString(R.string.sal_convida_corpo), invitationLink)
        val msgHtml = String.format(
            getString(R.string.sal_convida_corpo_html),
            invitationLink
        )
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, msg)
        intent.putExtra(Intent.EXTRA_HTML_TEXT, msgHtml)
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        // The type is plain text even though an HTML body is also attached; the receiving app
        // picks which extra to use.
        intent.type = "text/plain"
        startActivity(
            Intent.createChooser(
                intent,
                getString(R.string.sal_convite)
            )
        )
    }

}
