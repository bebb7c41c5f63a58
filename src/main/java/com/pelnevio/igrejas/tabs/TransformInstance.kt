/*
 * Maps a section index to label text: 2 gives "Hello world from section: 2".
 */
package com.pelnevio.igrejas.tabs

import androidx.arch.core.util.Function

object TransformInstance : Function<Int, String> {
  override fun apply(input: Int?): String {
    return "Hello world from section: $input"
  }
}
