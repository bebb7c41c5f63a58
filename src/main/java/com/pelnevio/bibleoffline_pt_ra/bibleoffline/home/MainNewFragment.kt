package com.pelnevio.bibleoffline_pt_ra.bibleoffline.home

import android.content.Context
import android.content.DialogInterface
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSmoothScroller
import com.pelnevio.bibleoffline_pt_kja.R.id as ViewIds
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import java.io.BufferedInputStream
import kotlin.jvm.internal.Ref

/**
 * These three listeners are identical; each only cancels the dialog it is attached to.
 */
private class DialogCancel : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}

private class DialogCancelAlt : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}

private class DialogCancelAlt2 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}

/**
 * Runs on the UI thread; captured holds the chosen zero-based position so the layout manager call
 * uses the same index as the scroller.
 */
private class ScrollAction(
    private val outer: MainNewFragment.ScrollWorker,
    private val captured: Ref.IntRef
) : (AnkoAsyncContext<MainNewFragment.ScrollWorker>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<MainNewFragment.ScrollWorker>) {
        it.uiThread { _ ->
            try {
                // A null item counts as visibilidade 0. If no verse down to 1 qualifies, captured
                // keeps its earlier value.
                if ((outer.fragment.bibleVersion() as String).contentEquals("ntlh") || (outer.fragment.bibleVersion() as String)
                        .contentEquals("msgpt")
                ) {
                    // Scroll to the last visible verse at or before the current one
                    for (i in outer.fragment.verseNumber() downTo 1) {
                        // Verses are 1-based but the list is zero-based: verse 5 is at index 4.
                        val item = outer.fragment.verses?.get(i - 1)
                        val vis = item?.visibilidade ?: 0
                        if (vis == 0) {
                            outer.fragment.smoothScroller()?.setTargetPosition((i - 1))
                            captured.element = (i - 1)
                            break
                        }
                    }
                } else {
                    // Same 1-based to 0-based shift: verse 3 becomes position 2.
                    outer.fragment.smoothScroller()?.setTargetPosition((outer.fragment.verseNumber() - 1))
                    captured.element = (outer.fragment.verseNumber() - 1)
                }
                // Called after the scroller so both target the same position.
                outer.fragment.mainView.findViewById<RecyclerView>(ViewIds.recyclerView)
                    .apply {
                        (getLayoutManager() as LinearLayoutManager)
                            .scrollToPositionWithOffset(captured.element, 0)
                    }
            } catch (ignored: Exception) {
            }
        }
    }
}

class CountScroller(
    view: RecyclerView?,
    private val paramCount: Int,
    ctx: Context
) : LinearSmoothScroller(ctx) {

    /**
     * Both overrides return the same paramCount.
     */
    protected override fun getVerticalSnapPreference(): Int {
        return paramCount
    }

    protected override fun getHorizontalSnapPreference(): Int {
        return paramCount
    }
}

/**
 * Stores the count from read() and also returns it, so a loop can test it and still use it
 * afterwards; -1 marks end of stream.
 */
private class ReadAction(
    private val capturedTemp: Ref.IntRef,
    private val localIn: BufferedInputStream,
    private val localData: ByteArray
) : () -> Int {
    override fun invoke(): Int {
        capturedTemp.element = localIn.read(localData)
        return capturedTemp.element
    }
}

/**
 * These listeners do nothing themselves.
 */
private object NoOpCancelInitialization : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
    }
}

private object NoOpClickInitialization : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
    }
}

private object NoOpClickInitialization2 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
    }
}
