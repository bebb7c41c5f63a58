/*
 * Singleton click handler that shows a long snackbar anchored to the clicked view.
 */
package com.pelnevio.igrejas

import android.view.View
import com.google.android.material.snackbar.Snackbar

object SnackbarListener : View.OnClickListener {
  override fun onClick(view: View) {
    Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
        .setAction("Action", null).show()
  }
}
