/*
 * Copies each emitted string into the given TextView, and a null clears it.
 */
package com.pelnevio.igrejas.tabs

import android.widget.TextView
import androidx.lifecycle.Observer

class TextObserver(private val textView: TextView) : Observer<String> {
  override fun onChanged(t: String?) {
    textView.text = t
  }
}
