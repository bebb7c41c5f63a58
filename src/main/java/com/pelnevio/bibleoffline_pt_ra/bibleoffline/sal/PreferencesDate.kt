package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.content.Context
import android.util.AttributeSet
import androidx.preference.DialogPreference

/**
 * A date preference stored as "d-M-yyyy" (the form DatePreferenceDialogFragment saves); a click opens
 * that dialog through the fragment's onDisplayPreferenceDialog. With no date yet, today is shown.
 */
class PreferencesDate(context: Context, attrs: AttributeSet?) : DialogPreference(context, attrs) {
    private var date: String = ""

    fun getDate(): String = date

    fun setDate(date: String) {
        this.date = date
        persistString(date)
        notifyChanged()
    }

    override fun onSetInitialValue(defaultValue: Any?) {
        date = getPersistedString(defaultValue as String? ?: "")
    }

    fun getDay(date: String = getDate()): Int = part(date, 0, java.util.Calendar.DAY_OF_MONTH)

    /** 1 to 12, as stored. */
    fun getMonth(date: String = getDate()): Int = part(date, 1, java.util.Calendar.MONTH)

    fun getYear(date: String = getDate()): Int = part(date, 2, java.util.Calendar.YEAR)

    private fun part(date: String, index: Int, field: Int): Int {
        val parts = date.split("-")
        if (parts.size == 3) parts[index].toIntOrNull()?.let { return it }
        val today = java.util.Calendar.getInstance().get(field)
        return if (field == java.util.Calendar.MONTH) today + 1 else today
    }
}
