/*
 * Shows a course's lessons as a grid of cards and opens a question screen for the card tapped.
 * onCreate reads the saved theme mode and the tipo extra, sets up the RecyclerView and its
 * progress bar, then calls loadAulas. For the Professor role, loadAulas builds the shared items
 * list locally. For any other role, it builds the list from a per-user Firebase Realtime Database
 * node. The Firebase listener and its node are kept in fields so onDestroy can detach them, and
 * the options menu gives the Aluno role a dialog that clears the sal_aluno preference and returns
 * to a main screen.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer.YourAppMainActivityDrawer
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.profetizando.ProfetizandoAdapter
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import app.model.AulaItem
import app.model.GepModel

class SalAulasActivity : AppCompatActivity() {

    /**
     * Theme mode read from the Options preferences in onCreate. Values of 1 or more select a theme
     * through ThemeHelper, and the value also decides icon tinting in the menu.
     */
    private var modo: Int = 0
    private var prefs: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null

    private var backupManager: BackupManager? = null
    /**
     * Role taken from the tipo extra. It stays null when the activity starts without extras, which
     * loadAulas treats like any non-Professor role and the menu treats like any non-Aluno role.
     */
    var tipo: String? = null
        private set
    /**
     * Backing list handed to ProfetizandoAdapter. For the professor role it is filled on a
     * background thread; otherwise it is rebuilt on the main thread for each database update.
     */
    val items = ArrayList<AulaItem>()
    /**
     * Kept with aulasListener so onDestroy can remove exactly the listener registered on this
     * node.
     */
    private var aulasRef: DatabaseReference? = null
    private var aulasListener: ValueEventListener? = null

    /**
     * Carrega o resource correto (números de perguntas) conforme o tipo de usuário.
     */
    private fun loadAulas() {
        setTitle(getString(R.string.sal_perguntas_aulas_professor))
        val m_Titulos = resources.getStringArray(R.array.sal_titulos)
        val m_NperguntasProf = resources.getIntArray(R.array.sal_nperguntas_prof)
        val m_NperguntasAluno = resources.getIntArray(R.array.sal_nperguntas_aluno)
        val remoteBaseUrl = ThemeHelper.baseUrl()

        // Only an exact match takes this branch; any other value, including null, reads the
        // lessons from the database.
        if (tipo == "Professor") {
            // The fourteen cards are built off the main thread, and the adapter is attached in
            // uiThread because views may only be touched on the main thread. For i = 3 the card
            // gets the id aula03, the cover remoteBaseUrl + "/gep/aulas/3.jpg" and the title
            // m_Titulos[2].
            doAsync {
                for (i in 1..14) {
                    val y = AulaItem(
                        getString(R.string.sal_aula) + " " + i,
                        getString(R.string.sal_professor1),
                        m_Titulos[i - 1],
                        String.format("aula%02d", i),
                        remoteBaseUrl + "/gep/aulas/" + i + ".jpg", false
                    )
                    items.add(y)

                }//for
                uiThread {

                    findViewById<RecyclerView>(R.id.recyclerView).adapter =
                        ProfetizandoAdapter(items, this@SalAulasActivity) { profItem, position ->
                            Log.e("MyActivity", "Clicked on item  ${profItem.tituloLabel} at position $position")

                            val intent = Intent(this@SalAulasActivity, SalPerguntasActivity::class.java)
                            // position is zero based, so the card at position 2 gets the title "3.
                            // " plus m_Titulos[2] and the question count m_NperguntasProf[2].
                            intent.putExtra("EXTRA_SAL_TITLE", (position + 1).toString() + ". " + m_Titulos[position])
                            intent.putExtra("EXTRA_SAL_ITEM", profItem.videoID)
                            intent.putExtra("EXTRA_SAL_URL", profItem.capaImageURL)
                            intent.putExtra("EXTRA_SAL_PER", m_NperguntasProf[position])
                            intent.putExtra("EXTRA_SAL_TIPO", tipo)
                            startActivity(intent)
                        }

                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                }
            }
        } else {
            setTitle(getString(R.string.sal_perguntas_aulas_aluno))

            val ref = FirebaseDatabase.getInstance("https://gep-database.example/").getReference("")
            val auth = FirebaseAuth.getInstance()
            val user = auth.currentUser
            val items = ref.child("gep").child("tarefas").child(user?.uid.toString())


            aulasRef = items
            aulasListener = items.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {

                    // onDataChange runs once with the current data and again after every later
                    // change, so the list is emptied first to avoid a second copy of every card.
                    // The local value named items shadows the field, hence the qualified name.
                    this@SalAulasActivity.items.clear()


                    var i = 1
                    // Each child of the user's tarefas node becomes one lesson card in order,
                    // numbered from 1 by i. Its ativo value becomes the card's last argument,
                    // which the click handler reads back as viewAtivo.
                    for (dsp in dataSnapshot.children) {
                        val user = dsp.getValue(GepModel::class.java)

                        val y = AulaItem(
                            getString(R.string.sal_aula) + " " + i,
                            getString(R.string.sal_aluno1),
                            m_Titulos[i - 1],
                            String.format("aula%02d", i),
                            remoteBaseUrl + "/gep/aulas/" + i + ".jpg",
                            false,
                            user?.ativo!!
                        )
                        this@SalAulasActivity.items.add(y)

                        // Right after the fourteenth lesson an extra certificate card is added, so
                        // it lands at list position 14. Its enabled state comes from the same
                        // child's certificado value, or false when that is null.
                        if (String.format("aula%02d", i).contentEquals("aula14")) {
                            val certificado = if (user.certificado != null) user.certificado!! else false
                            val yCertificado = AulaItem(
                                getString(R.string.sal_certificado),
                                getString(R.string.sal_aluno1),
                                getString(R.string.sal_certificao_conclusao),
                                "certificado",
                                remoteBaseUrl + "/gep/aulas/" + 15 + ".jpg",
                                false,
                                certificado
                            )
                            this@SalAulasActivity.items.add(yCertificado)
                        }
                        i++
                    }


                    System.out.print("Entrei no certificado 1")
                    // A new adapter is attached on each update so the grid shows the list just
                    // rebuilt.
                    findViewById<RecyclerView>(R.id.recyclerView).adapter =
                        ProfetizandoAdapter(this@SalAulasActivity.items, this@SalAulasActivity) { profItem, position ->
                            if (profItem.viewAtivo) {
                                // Verifica se clicou no certificado
                                if (position == 14) {
                                    // Position 14 is the certificate card added after lesson 14,
                                    // so it opens CertificadoSal rather than a question screen.
                                    // Taps on cards whose viewAtivo is false never reach this
                                    // point.
                                    val intent = Intent(this@SalAulasActivity, CertificadoSal::class.java)
                                    intent.putExtra("tipo", true)
                                    startActivity(intent)

                                } else {


                                    val intent = Intent(this@SalAulasActivity, SalPerguntasActivity::class.java)
                                    intent.putExtra("EXTRA_SAL_TITLE", (position + 1).toString() + ". " + m_Titulos[position])
                                    intent.putExtra("EXTRA_SAL_ITEM", profItem.videoID)
                                    intent.putExtra("EXTRA_SAL_URL", profItem.capaImageURL)
                                    // Uses the student question counts, indexed by the same
                                    // zero-based position as the titles.
                                    intent.putExtra("EXTRA_SAL_PER", m_NperguntasAluno[position])
                                    intent.putExtra("EXTRA_SAL_TIPO", tipo)
                                    startActivity(intent)

                                }//else
                            }// if activo

                        }//Adapter
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE


                }//onDateChange

                // On a failed read the spinner is hidden and the list keeps whatever it held.
                override fun onCancelled(databaseError: DatabaseError) {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

                }//onCancelled


            })

        }

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        backupManager = BackupManager(this)
        // Settings live in the private Options file. The editor is kept for the erase-history
        // action.
        prefs = getSharedPreferences("Options", Context.MODE_PRIVATE)
        prefsEditor = prefs?.edit()

        val ISPRO = prefs?.getBoolean("compra_noads", false)
        modo = prefs?.getInt("modo", 0)!!
        val versaobpreferida = prefs?.getString("versaob", getString(R.string.versaob))

        // The theme has to be set before setContentView so the inflated views use it; mode 0 keeps
        // the activity's default theme.
        if (modo >= 1) {
            this.setTheme(ThemeHelper.themeFor(modo, true))
        }
        setContentView(R.layout.activity_profetizando_main)

        val bundle = intent.extras
        // The Professor default applies only when extras exist without a tipo key; with no extras
        // at all tipo stays null.
        if (bundle != null) {
            tipo = bundle.getString("tipo", "Professor")
        }

        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)

        // One column in portrait and two in landscape, both scrolling vertically.
        var layoutManager: LinearLayoutManager = GridLayoutManager(this, 1)
        // Verifica se usa o resource com layout-l (land)
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutManager = GridLayoutManager(this, 2)
        }

        layoutManager.orientation = LinearLayoutManager.VERTICAL

        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager

        // Visible until loadAulas attaches an adapter or the database read fails.
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        loadAulas()

    }

    override fun onResume() {
        super.onResume()


    }


    override fun onPause() {
        super.onPause()

    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the database listener so later updates no longer call back into this destroyed
        // activity.
        aulasListener?.let { aulasRef?.removeEventListener(it) }

    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.history, menu)

        // Set menu icons depending on theme
        val light = ThemeHelper.isDarkMode(modo)
        // When ThemeHelper.isDarkMode returns true, every menu icon is tinted white. mutate keeps
        // the tint from changing the same drawable wherever else it is shared.
        if (light) {
            for (k in 0 until menu.size()) {
                val item = menu.getItem(k)
                val drawable = item.icon
                if (drawable != null) {
                    drawable.mutate()
                    drawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP)
                }
            }
        }
        // The erase action is shown only for the Aluno role; Professor, null or any other value
        // hides it.
        if (tipo != "Aluno") {
            val item = menu.findItem(R.id.erasehistory)
            item.isVisible = false
        }
        return true
    }

    // Handle action bar item clicks here. The action bar will
    // automatically handle clicks on the Home/Up button, so long
    // as you specify a parent activity in AndroidManifest.xml.
    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        when (id) {

            R.id.erasehistory -> {
                val builder = AlertDialog.Builder(this)
                builder.setTitle(this.getString(R.string.sal_remover_title))
                builder.setMessage(this.getString(R.string.sal_remover_message))
                // Confirming clears sal_aluno, saves it asynchronously and tells the backup
                // service the preferences changed. It then opens a main screen: escolheumenu equal
                // to 1, also the default, picks the drawer variant.
                builder.setPositiveButton(this.getString(R.string.sal_remover)) { dialog, which ->
                    // Remover certificado e volta para o módulo principal
                    prefsEditor?.putBoolean("sal_aluno", false)
                    prefsEditor?.apply()
                    backupManager?.dataChanged()
                    var ordemMenu = prefs?.getInt("escolheumenu", 1) ?: 1
                    var telaIntent = Intent(applicationContext, YourAppMainActivity::class.java)
                    if (ordemMenu == 1) {
                        telaIntent = Intent(applicationContext, YourAppMainActivityDrawer::class.java)
                    }
                    telaIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(telaIntent)
                }
                builder.setNegativeButton(this.getString(android.R.string.cancel)) { _, _ ->
                    // Nenhuma ação; o botão negativo apenas fecha a caixa de diálogo.
                }
                builder.show()
                // Returning true marks the click as handled; every other item falls through to the
                // superclass.
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
