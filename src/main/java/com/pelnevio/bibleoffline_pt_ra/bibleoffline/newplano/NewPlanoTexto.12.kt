package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import android.app.ProgressDialog
import android.content.DialogInterface
import android.database.Cursor
import android.net.Uri
import android.os.AsyncTask
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.pelnevio.bibleoffline_pt_kja.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.AudioPlaybackService
import com.facebook.share.model.ShareLinkContent
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL

class NewPlanoTexto : AppCompatActivity() {

    lateinit var audioService: AudioPlaybackService

    private var bookCursor: Cursor? = null
    private var chapterCursor: Cursor? = null
    private var fontType: Int = 0
    private var fontScale: Float? = null
    private var backColor: Int = 0
    private var coresText: Int = 0
    private var flag: Boolean? = null
    private var bookTitle: String? = null
    private var chapter: Int = 1
    private var verseIndex: Int = 1
    private var selectedVerse: Int? = null
    private var verseNumber: Int? = null
    private var bookCode: String? = null
    private var verseText: String? = null
    private var menuItem: MenuItem? = null
    lateinit var bookNames: Array<String>
    private var isDownloading: Boolean = false
    private var isLoaded: Boolean = false
    private val clickListener: View.OnClickListener = View.OnClickListener { }

    // -------------------------------------------------------------------------
    // LoadBibleTask
    // -------------------------------------------------------------------------

    inner class LoadBibleTask : AsyncTask<Void, Void, String>() {

        /**
         * Nothing runs off the main thread here; all loading happens in onPostExecute.
         */
        override fun doInBackground(vararg params: Void?): String = ""

        override fun onPreExecute() {
            super.onPreExecute()
            getProgressBar().visibility = View.VISIBLE
            Log.v(getDefaultUrl(), "CarregaBanco onPreExecute")
            // Items are cleared before the reload so rows from the previous chapter are not mixed
            // with the new ones.
            getItems(this@NewPlanoTexto)!!.clear()
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            try {
                Log.v("planos", "1")
                getChapter()
                if (getVerseCursor() != null) {
                    // The count is read before the cursor is closed; with no verse cursor the
                    // count becomes 0.
                    setVerseCount(getVerseCursor()!!.count)
                    getVerseCursor()!!.close()
                } else {
                    setVerseCount(0)
                }
                if (getChapterCursor() != null) {
                    getChapterCursor()!!.close()
                }
                Log.v("planos", "2")
                getAdapter(this@NewPlanoTexto)!!.notifyDataSetChanged()
                try {
                    val selected = getSelectedVerse()
                    if (selected != null && selected == 1) {
                        Log.v("planos", getPlanCount().toString())
                        if (getPlanCount() > 0 && getPlanCount() <= getVerseCount()) {
                            // Scrolls so that the target item is aligned with the top of the list
                            val scroller = object : LinearSmoothScroller(this@NewPlanoTexto) {
                                override fun getVerticalSnapPreference(): Int = -1
                            }
                            Log.v("planos", getPlanCount().toString())
                            // Plan count is a one-based verse number and list positions are
                            // zero-based. For example, 5 with 20 verses scrolls to position 4. The
                            // guard above keeps the target within 0..verseCount-1.
                            scroller.targetPosition = getPlanCount() - 1
                            findViewById<RecyclerView>(R.id.recyclerView).layoutManager!!.startSmoothScroll(scroller)
                        }
                    }
                    Log.v("planos", "5")
                    // Resetting to 0 means only a load where the selected verse is 1 triggers the
                    // scroll; later reloads leave the list where it is.
                    setSelectedVerse(0)
                } catch (e: Exception) {
                    // ignore
                }
                Log.v("planos", "3")
                getProgressBar().visibility = View.GONE
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    // -------------------------------------------------------------------------
    // DownloadAudioTask
    // -------------------------------------------------------------------------

    inner class DownloadAudioTask : AsyncTask<String, String, String>() {

        private var progressDialog: ProgressDialog? = null

        override fun doInBackground(vararg aurl: String?): String? {
            var count = 0
            try {
                val url = URL(aurl[0])
                val connection = url.openConnection()
                connection.connect()
                val lenghtOfFile = connection.contentLength
                Log.d("ANDRO_ASYNC", "Lenght of file: $lenghtOfFile")

                // contentLength is -1 when the server sends no length, so those responses are
                // skipped too, as are responses under 1000 bytes.
                if (lenghtOfFile >= 1000) {
                    Log.v("ANDRO_ASYNC", "Entrei no if $lenghtOfFile")
                    val input = BufferedInputStream(url.openStream())
                    val folder = "${getExternalFilesDir(null)!!.path}/${packageName}/${getBibleVersion()}/mp3/"
                    // The folder must exist before FileOutputStream opens a file in it.
                    File(folder).mkdirs()

                    val output = FileOutputStream(
                        "${getExternalFilesDir(null)!!.path}/${packageName}/${getBibleVersion()}/mp3/${getBookCode()}_${getChapter()}.mp3"
                    )
                    val data = ByteArray(1024)
                    var total: Long = 0
                    // The lambda stores the read size in count and returns it; -1 marks end of
                    // stream.
                    while ({ count = input.read(data); count }() != -1) {
                        total += count.toLong()
                        // Long arithmetic keeps total*100 from overflowing on large files. For
                        // example, 512000 of 1024000 bytes gives "50".
                        publishProgress("" + (total * 100 / lenghtOfFile).toInt())
                        output.write(data, 0, count)
                    }
                    output.flush()
                    output.close()
                    input.close()
                }
            } catch (e: Exception) {
                // ignore
            }
            return null
        }

        override fun onPreExecute() {
            super.onPreExecute()
            progressDialog = ProgressDialog(this@NewPlanoTexto)
            progressDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            progressDialog!!.setCancelable(true)
            // The screen stays on while the download dialog is shown.
            progressDialog!!.window!!.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            progressDialog!!.setMessage(this@NewPlanoTexto.getString(R.string.download))
            progressDialog?.show()
            // The cancel listener is empty, so cancelling only closes the dialog and the download
            // keeps running.
            progressDialog!!.setOnCancelListener(DialogInterface.OnCancelListener { })
        }

        override fun onProgressUpdate(vararg values: String?) {
            Log.d("ANDRO_ASYNC", values[0]!!)
            try {
                // Progress arrives as a string and is parsed back to an int; a value that fails to
                // parse is ignored.
                progressDialog!!.progress = Integer.parseInt(values[0]!!)
            } catch (e: Exception) {
                // ignore
            }
        }

        override fun onPostExecute(result: String?) {
            try {
                progressDialog!!.dismiss()
            } catch (e: Exception) {
                // ignore
            }
            // This runs after every attempt, because doInBackground always returns null and
            // swallows errors.
            updateAudioState(this@NewPlanoTexto)
            startAudio(this@NewPlanoTexto)
        }

        override fun onCancelled(s: String?) {
            try {
                progressDialog!!.dismiss()
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    // -------------------------------------------------------------------------
    // ShareTask
    // -------------------------------------------------------------------------

    inner class ShareTask : AsyncTask<String, String, String>() {

        private var progressDialog: ProgressDialog? = null

        override fun doInBackground(vararg params: String?): String? {
            // The shared link carries the verse index plus one.
            val verse = getVerseIndex()!! + 1
            val content = ShareLinkContent.Builder()
                .setContentUrl(
                    Uri.parse("https://share.example/app/${getBibleVersion()}/${getBookCode()}/${getChapter()}/$verse")
                )
                .setQuote(params[0])
                .build()
            getShareDialog().show(content)
            return "Done!"
        }

        override fun onPreExecute() {
            super.onPreExecute()
            progressDialog = ProgressDialog(this@NewPlanoTexto)
            progressDialog!!.setMessage(this@NewPlanoTexto.getString(R.string.share_dialog))
            progressDialog!!.isIndeterminate = false
            // The dialog cannot be dismissed by the user; only onPostExecute closes it.
            progressDialog!!.setCancelable(false)
            progressDialog!!.show()
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            progressDialog!!.dismiss()
        }
    }

    companion object {

        val sizeValue: Int = 0
    }
}
