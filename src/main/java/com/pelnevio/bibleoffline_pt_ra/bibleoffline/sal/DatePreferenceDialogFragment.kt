/*
 * Shows a DatePicker for a PreferencesDate preference and saves the picked day as a day-month-year
 * string. Both newInstance and onCreateDialogView split the preference's stored date into day,
 * zero-based month and year, and keep them in companion fields that every instance shares.
 * onBindDialogView then pushes those values into the picker. On a positive close, the picker's
 * values are formatted back, written to the default shared preferences and copied onto the
 * preference.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.DatePicker
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceDialogFragmentCompat

class DatePreferenceDialogFragment : PreferenceDialogFragmentCompat() {
    private var datePicker: DatePicker? = null
    private var preferencesDate: PreferencesDate? = null

    /**
     * Companion fields act like statics: they outlive any single dialog and the last writer wins,
     * so values set by newInstance are overwritten when onCreateDialogView runs.
     */
    companion object Factory {
        private var dayOfMonth = 0
        private var month = 0
        private var year = 0
        private var selectedDate: String = ""
        private var preference: Preference? = null

        private fun getSelectedDate(): String = selectedDate

        private fun setSelectedDate(selectedDate: String) {this.selectedDate = selectedDate }

        private fun setDayOfMonth(dayOfMonth: Int) { this.dayOfMonth = dayOfMonth }

        private fun setMonth(month: Int) { this.month = month }

        private fun setYear(year: Int) { this.year = year }

        private fun setPreference(preference: Preference?) { this.preference = preference }

        /**
         * Casts to PreferencesDate, so any other preference type throws ClassCastException. The
         * "key" argument is what PreferenceDialogFragmentCompat uses to find the preference again.
         */
        fun newInstance(preference: Preference): DatePreferenceDialogFragment {
            setPreference(preference)
            val fragment = DatePreferenceDialogFragment()
            val preference2 = preference as PreferencesDate
            val mDate = preference2.getDate()
            setSelectedDate(mDate)
            setDayOfMonth(preference2.getDay(getSelectedDate()))
            // DatePicker months are zero-based, hence the minus one; onDialogClosed adds it back.
            setMonth(preference2.getMonth(getSelectedDate()) - 1)
            setYear(preference2.getYear(getSelectedDate()))
            val args = Bundle()
            args.putString("key", preference.getKey())
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Runs after onCreateDialogView, which is what guarantees datePicker is set here.
     */
    override fun onBindDialogView(view: View) {
        super.onBindDialogView(view)
        // Shows the date captured from the preference.
        datePicker!!.updateDate(year, month, dayOfMonth)
    }

    override fun onCreateDialogView(context: Context?): View {
        // The base class resolves this.preference from the "key" argument put in by newInstance.
        val preferencesDate = this.preference as PreferencesDate
        this.preferencesDate = preferencesDate
        setPreference(preferencesDate)
        setSelectedDate(preferencesDate.getDate())
        setDayOfMonth(preferencesDate.getDay(getSelectedDate()))
        setMonth(preferencesDate.getMonth(getSelectedDate()) - 1)
        setYear(preferencesDate.getYear(getSelectedDate()))
        val datePicker = DatePicker(context)
        this.datePicker = datePicker
        return datePicker
    }

    override fun onDialogClosed(positiveResult: Boolean){
        if (positiveResult) {
            val preferenceManager = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferenceManager.edit()
            dayOfMonth = datePicker!!.dayOfMonth
            month = datePicker!!.month
            year = datePicker!!.year
            // Example: day 5 with picker month 2 yields "5-3-" followed by the year, with no zero
            // padding.
            selectedDate = dayOfMonth.toString() + "-" + (month + 1).toString() + "-" + year.toString()
            // Saved under a fixed key in the default preferences rather than under this
            // preference's own key; apply writes asynchronously.
            editor.putString("sal_formulario_P10", selectedDate)
            editor.apply()
            // Updating the preference's date and summary makes the screen show the new value
            // without reopening the dialog.
            preferencesDate!!.setDate(selectedDate)
            preferencesDate!!.setSummary(selectedDate)
        }
    }
}
