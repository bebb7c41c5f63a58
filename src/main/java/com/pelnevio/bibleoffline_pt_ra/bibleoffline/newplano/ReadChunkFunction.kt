package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import java.io.BufferedInputStream
import kotlin.jvm.internal.Ref

// Reads the next chunk into the buffer and keeps the byte count in the shared counter
internal class ReadChunkFunction(
    private val result: Ref.IntRef,
    private val stream: BufferedInputStream,
    private val buffer: ByteArray
) : () -> Int {
    /**
     * Returns -1 at end of stream, as InputStream.read does. Otherwise it may return fewer bytes
     * than buffer.size.
     */
    fun readChunk(): Int {
        result.element = stream.read(buffer)
        return result.element
    }

    override fun invoke(): Int = readChunk()
}
