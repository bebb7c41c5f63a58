/*
 * Screen where the user buys or restores an ad-free state. onCreate reads the theme mode from the
 * "Options" preferences, applies it and at once opens the passport purchase screen. The buy button
 * opens that purchase screen again. The restore button first reads the signed-in user's "noads"
 * flag from the Firebase Realtime Database, and opens the restore screen only when that flag is
 * not true. Both child screens report back through onActivityResult, which passes 1 for a purchase
 * or 2 for a restore to completePurchase or handlePurchaseFailure; a success stores "compra_noads"
 * as true and notifies BackupManager.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.ads

import android.app.Activity
import android.app.backup.BackupManager
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button

import app.core.base.util.log.DebugLog
import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.bill.ui.PurchasePassportActivity
import com.pelnevio.bibleoffline_pt_ra.android.bill.ui.RestorePurchaseActivity
import com.pelnevio.bibleoffline_pt_ra.android.bill.ui.base.BaseBillingActivity
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.math.BigDecimal
import java.util.Currency

class RemoveAdsActivity() : BaseBillingActivity() {
    // Views of the layout (looked up each time, as kotlinx synthetic properties did).
    private val btncompra: Button get() = findViewById(R.id.btncompra)
    private val btnrestore: Button get() = findViewById(R.id.btnrestore)
    /**
     * Each request code maps to a mode: RC_REQUEST_PASS gives 1 and RC_REQUEST_RESTORE gives 2.
     * Any result other than RESULT_OK counts as a failure, including a cancel when the user backs
     * out. The two codes differ, so at most one branch runs.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int, data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        DebugLog.log("Entrei")
        if (RC_REQUEST_PASS == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                completePurchase(1)
            } else {
                handlePurchaseFailure(1)
            }
        }
        if (RC_REQUEST_RESTORE == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                completePurchase(2)
            } else {
                handlePurchaseFailure(2)
            }
        }
    }

    /**
     * p == 2 means a restore and any other value means a purchase. It depends on editor and
     * backupManager being set in onCreate; the !! throws if it runs before then. commit writes
     * synchronously, so the flag is saved before BackupManager is told the data changed.
     */
    private fun completePurchase(p: Int) {
        editor!!.putBoolean("compra_noads", true)
        editor!!.commit()
        backupManager!!.dataChanged()
        if (p == 2) {
            DebugLog.log("Purchased restored")
            showLongToast(getString(R.string.restore_purchase_config))
        } else {
            DebugLog.log("Passport purchased")
            try {
                // A fixed 1.99 USD is logged. Any exception from the analytics call is swallowed,
                // so the success toast still shows.
                val logger = AppEventsLogger.newLogger(this)
                logger.logPurchase(BigDecimal.valueOf(1.99), Currency.getInstance("USD"))
            } catch (e: Exception) {
            }

            showLongToast(getString(R.string.purchase_successful))
        }
    }

    /**
     * Only logs and shows a toast. The stored preference is left as it is, so a value that was
     * already true stays true.
     */
    private fun handlePurchaseFailure(p: Int) {
        if (p == 2) {
            DebugLog.log("Failed to restore purchase")
            showLongToast(getString(R.string.restore_purchase_no_config))
        } else {
            DebugLog.log("Passport purchase failed")
            showLongToast(getString(R.string.purchase_no_successful))
        }
    }

    private var preferences: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null
    /**
     * Holds the stored "modo" value: 0 keeps the default theme, and 1 or higher picks a theme
     * through ThemeHelper.
     */
    private var mode: Int = 0
    private var backupManager: BackupManager? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        backupManager = BackupManager(this)
        preferences = getSharedPreferences("Options", 0)
        editor = preferences?.edit()
        val compraName = preferences?.getBoolean("compra_noads", false)
        // getInt returns the default 0 when the key is missing, so the !! only matters if
        // preferences could not be opened.
        mode = preferences?.getInt("modo", 0)!!
        val versao = preferences?.getString("versaob", getString(R.string.versaob))
        if (mode >= 1) {
            // The theme must be set before setContentView so the layout inflates with it.
            setTheme(ThemeHelper.themeFor(mode, true))
        }
        setContentView(R.layout.removeadslay)
        // This runs on every onCreate, including recreation, so the purchase flow opens without a
        // tap; the buttons let the user retry or restore.
        startActivityForResult(
            Intent(
                this,
                PurchasePassportActivity::class.java
            ), RC_REQUEST_PASS
        )
        val buyButton: Button = btncompra
        buyButton.setOnClickListener(clickListener)

        val restoreButton: Button = btnrestore
        restoreButton.setOnClickListener(clickListener)
        setTitle(getString(R.string.ads))
    }

    /**
     * Property initializers run when the activity is constructed, so this listener already exists
     * when onCreate attaches it. Views are matched by comparing ids.
     */
    private val clickListener = View.OnClickListener { v ->
        if (v.id == btncompra.id) {
            try {
                val logger = AppEventsLogger.newLogger(this)
                logger.logEvent("fb_mobile_initiated_checkout")
            } catch (e: Exception) {
            }

            val it = Intent(
                this@RemoveAdsActivity,
                PurchasePassportActivity::class.java
            )
            startActivityForResult(it, RC_REQUEST_PASS)
        }

        if (v.id == btnrestore.id) {
            try {
                // A signed-in user has the flag at users/<uid>/noads read once; with no signed-in
                // user the restore screen opens directly.
                val firebaseAuth = FirebaseAuth.getInstance()
                val firebaseUser = firebaseAuth.getCurrentUser()
                if (firebaseUser != null) {
                    // A purchase already stored for this user is restored directly,
                    // otherwise the restore screen is opened
                    val database = FirebaseDatabase.getInstance()
                    val myRef =
                        database.reference.child("users").child(firebaseUser.getUid())
                            .child("noads")
                    myRef.addListenerForSingleValueEvent(object : ValueEventListener {


                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            // If the value is true, the purchase is restored without another
                            // screen. If it is false, absent (null) or not a Boolean, the restore
                            // screen opens instead.
                            val jaFoiComprado = dataSnapshot.getValue(Boolean::class.java);
                            if (jaFoiComprado != null) {
                                if (jaFoiComprado) {
                                    completePurchase(2)

                                } else {
                                    val it = Intent(
                                        this@RemoveAdsActivity.applicationContext,
                                        RestorePurchaseActivity::class.java
                                    )
                                    startActivityForResult(it, RC_REQUEST_RESTORE)
                                }
                            } else {
                                val it = Intent(
                                    this@RemoveAdsActivity.applicationContext,
                                    RestorePurchaseActivity::class.java
                                )
                                startActivityForResult(it, RC_REQUEST_RESTORE)

                            }

                        }

                        // A failed or denied read also falls back to the restore screen.
                        override fun onCancelled(databaseError: DatabaseError) {
                            val it = Intent(
                                this@RemoveAdsActivity.applicationContext,
                                RestorePurchaseActivity::class.java
                            )
                            startActivityForResult(it, RC_REQUEST_RESTORE)

                        }

                    })
                } else {
                    val it = Intent(
                        this@RemoveAdsActivity.applicationContext,
                        RestorePurchaseActivity::class.java
                    )
                    startActivityForResult(it, RC_REQUEST_RESTORE)

                }
            } catch (e: Exception) {
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            // The Up button behaves like Back and leaves this screen.
            android.R.id.home -> {
                // This is called when the Home (Up) button is pressed
                // in the Action Bar.
                onBackPressed()
                true
            }

            else ->

                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                super.onOptionsItemSelected(item)

        }
    }

    companion object {
        /**
         * These codes only tell the two child screens apart in onActivityResult, so they must
         * differ.
         */
        const val RC_REQUEST_PASS = 2012
        const val RC_REQUEST_RESTORE = 2013
    }
}
