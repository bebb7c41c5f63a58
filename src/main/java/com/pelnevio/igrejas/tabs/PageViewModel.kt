/*
 * Holds one page's section index as LiveData and exposes text derived through TransformInstance.
 * The text is recomputed on each setSectionIndex call, which must run on the main thread.
 */
package com.pelnevio.igrejas.tabs

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData

class PageViewModel : ViewModel() {

  private val index = MutableLiveData<Int>()
  val text: LiveData<String> = Transformations.map(index, TransformInstance)

  fun setSectionIndex(index: Int) {
    this.index.setValue(index)
  }
}
