/*
 * Performs one buffered read per call, records the byte count (or -1 at end of stream) in the
 * shared IntRef and returns it.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import java.io.BufferedInputStream
import kotlin.jvm.internal.Ref

private class ReadChunkFunction internal constructor(
        private val count: Ref.IntRef,
        private val stream: BufferedInputStream,
        private val buffer: ByteArray) : (() -> Int) {

    override fun invoke() = stream.read(buffer).also { count.element = it }
}
