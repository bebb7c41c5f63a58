/*
 * Shows the days of a reading plan, each row a checkbox whose state is read from the "Options"
 * preferences key "<code>_<day>_0". Checking or unchecking a day writes one boolean per reading of
 * that day, under keys "<code>_<day>_<i>". For codes starting with "internet_", the reading count
 * is the field count of the Firestore document planos/<code>/dias/<padded day>. For other codes,
 * it comes from the day's semicolon-separated entry in the item's TypedArray. bindPlan detaches
 * the old listener before setting the state and attaches a new one afterwards, so only later
 * changes write.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.adapters

import android.annotation.SuppressLint
import android.app.backup.BackupManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.TypedArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.pelnevio.bibleoffline_pt_kja.R
import com.google.firebase.firestore.FirebaseFirestore
import app.model.PlanDayItem

class PlanAdapter(private val notes: ArrayList<PlanDayItem>, private val context: Context, val clickListener: (PlanDayItem, Int) -> Unit) : RecyclerView.Adapter<PlanAdapter.PlanViewHolder>() {


    override fun getItemCount() = notes.size


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlanViewHolder {
        val inflatedView = LayoutInflater.from(context).inflate(R.layout.checkplano_adapter, parent, false)
        return PlanViewHolder(inflatedView)
    }



    override fun onBindViewHolder(holder: PlanViewHolder, position: Int) {
        val item = notes[position]

        //Click nos itens da lista----------------------------------
        holder.itemView.findViewById<ConstraintLayout>(R.id.task_container2).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                clickListener(item,position)
            }
        })


        holder.bindPlan(item)

    }

    class PlanViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        @SuppressLint("CommitPrefEdits")
        fun bindPlan(planItem: PlanDayItem?) {

            val context: Context = this.itemView.context
            // Define um gerenciador de backupManager
            val backupManager = BackupManager(context)
            // Acessa o shared prefs
            val settings = context.getSharedPreferences("Options", 0)
            // Define um editor para o shared prefs.
            val editor = settings?.edit()


            val checkBox: CheckBox = itemView.findViewById(R.id.checkBox)
            val checkDay: TextView = itemView.findViewById(R.id.listvt3)

            val typedArray: TypedArray? = planItem?.plano_data
            val cod_planoCopy: String? = planItem?.cod_plano
            val day = planItem?.dia_plano?: 0

            // A missing plan code falls back to "all365day" and a missing day to 0, so a null item
            // reads the key "all365day_0_0".
            val cod_plano = cod_planoCopy ?: "all365day"

            checkBox.text = planItem?.checkBoxTitle
            // Show the stored state of this day without triggering the previous row's listener.
            checkBox.setOnCheckedChangeListener(null)
            // The tag "<code>_<day>", for example "internet_ab_5", marks which day this recycled
            // box now shows; the failure path of PlanCheckListener checks it before reverting.
            checkBox.tag = cod_plano + "_" + day
            // Only reading 0's key decides the box; because the listener writes every reading of
            // the day together, that key stands for the whole day.
            checkBox.isChecked = settings.getBoolean(cod_plano + "_" + day + "_0", false)
            checkDay.text = planItem?.dayTitle


            // The listener is attached after isChecked is set, so restoring the stored state
            // writes nothing.
            checkBox.setOnCheckedChangeListener(PlanCheckListener(cod_plano, day, editor, typedArray))



        }


        /**
         * The listener holds the plan code, day and editor captured at bind, so a write that
         * finishes after the row is reused still goes to that day's keys.
         */
        class PlanCheckListener(private var codPlano: String, private var dayNumber: Int, private var editor: SharedPreferences.Editor?, private var array: TypedArray?) : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {

                if (codPlano.startsWith("internet_")) {
                    val firestore = FirebaseFirestore.getInstance()
                    // The document id is the day padded with zeros to three digits: day 7 gives
                    // "007" and day 123 stays "123"; padStart never shortens longer numbers.
                    val docRef = firestore.collection("planos")
                        .document(codPlano)
                        .collection("dias")
                        .document(dayNumber.toString().padStart(3, '0'))

                    // The keys are written only in the success callback, after the read completes,
                    // so the preferences change later than the box.
                    docRef.get().addOnSuccessListener { document ->
                        if (document != null) {

                            // The document's field count is taken as the number of readings: 3
                            // fields write keys _0, _1 and _2 with isChecked, while no data gives
                            // 0 and writes nothing.
                            val capitulos = document.data?.size ?: 0

                            for (i in 0 until capitulos) {

                                when {
                                    isChecked -> {
                                        editor?.putBoolean(
                                            codPlano + "_"
                                                    + dayNumber + "_"
                                                    + "" + (i), true
                                        )
                                    }
                                    else -> {
                                        editor?.putBoolean(
                                            codPlano + "_"
                                                    + dayNumber + "_"
                                                    + "" + (i), false
                                        )
                                    }
                                }
                                editor?.apply()
                            }
                        }
                    }.addOnFailureListener {
                        // Restore the previous state if the row still shows this day.
                        if (buttonView != null && buttonView.tag == codPlano + "_" + dayNumber) {
                            // The listener is removed while reverting so that the restored value
                            // does not start another Firestore read and write; then this same
                            // listener is put back.
                            buttonView.setOnCheckedChangeListener(null)
                            buttonView.isChecked = !isChecked
                            buttonView.setOnCheckedChangeListener(this)
                        }
                        if (buttonView != null) {
                            Toast.makeText(buttonView.context, R.string.unknown_error, Toast.LENGTH_SHORT).show()
                        }
                    }

                } else {

                    try {
                        // The day number indexes the plan's TypedArray, and its string is split on
                        // ";", so "a;b;c" yields three readings and keys _0 to _2. If the array or
                        // that entry is null, !! throws and the catch leaves every key unchanged.
                        val arraY = array?.getString(dayNumber)?.split(";")?.toTypedArray()

                        for (i in arraY!!.indices) {

                            when {
                                isChecked -> {
                                    editor?.putBoolean(
                                        codPlano + "_"
                                                + dayNumber + "_"
                                                + "" + (i), true
                                    )
                                }
                                else -> {
                                    editor?.putBoolean(
                                        codPlano + "_"
                                                + dayNumber + "_"
                                                + "" + (i), false
                                    )
                                }
                            }
                            editor?.apply()

                        }

                    } catch (e: java.lang.Exception) {
                    }

                }

            }
        }
    }
}
