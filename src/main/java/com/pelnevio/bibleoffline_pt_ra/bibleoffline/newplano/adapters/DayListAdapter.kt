/*
 * Lists plan entries, each with a name and a checkbox whose state persists in the "Options" shared
 * preferences under the item's checkboxTAG. On bind, the box is set from the stored value and
 * tagged with that key. A CheckClickListener is then attached, which stores the new state and
 * tells BackupManager the data changed. Taps elsewhere in the row go to clickListener with the
 * item and position. The tag links the two steps: the listener reads the preference key from the
 * view, so it writes under the key of the item last bound to that row.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.adapters

import android.app.backup.BackupManager
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnevio.bibleoffline_pt_kja.R
import app.model.ListItemInfo

class DayListAdapter(private val items: List<ListItemInfo>, private val context: Context, val clickListener: (ListItemInfo, Int) -> Unit) : RecyclerView.Adapter<DayListAdapter.DayViewHolder>() {

    override fun getItemCount() = items.size


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DayViewHolder {
        val inflatedView = LayoutInflater.from(context).inflate(R.layout.fragment_dias, parent, false)
        return DayViewHolder(inflatedView)
    }



    /**
     * Everything is set again on every bind because rows are recycled; a stale tag or listener
     * would write another item's key.
     */
    override fun onBindViewHolder(holder: DayViewHolder, position: Int) {
        val item = items[position]
        holder.itemView.findViewById<TextView>(R.id.textViewBook).text = item.name.toString()
        // The saved preference wins; without one, a null checkboxClick shows the box unchecked.
        holder.itemView.findViewById<CheckBox>(R.id.checkBox).isChecked = context.getSharedPreferences("Options", 0).getBoolean(item.checkboxTAG.toString(), item.checkboxClick ?: false)

        // Define a tag para ser encontrada e alterada na classe CheckClickListener
        holder.itemView.findViewById<CheckBox>(R.id.checkBox).tag = item.checkboxTAG

        // Define um gerenciador de backupManager
        val backupManager = BackupManager(context)
        // Acessa o shared prefs
        val settings = context.getSharedPreferences("Options", 0)
        // Define um editor para o shared prefs.
        val editor = settings?.edit()

        // envia o clique para a classe responsável por tratar a alteração
        holder.itemView.findViewById<CheckBox>(R.id.checkBox).setOnClickListener(
            CheckClickListener(
                holder,
                editor,
                backupManager
            )
        )

        //Click nos itens da lista----------------------------------
        holder.itemView.findViewById<LinearLayout>(R.id.task_container).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                // position is the value captured when this row was bound.
                clickListener(item,position)
            }
        })
        holder.bind(item, items, position)
    }

    class DayViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: ListItemInfo, yearList: List<ListItemInfo>, position: Int) {
            itemView.findViewById<CheckBox>(R.id.checkBox)
            itemView.findViewById<TextView>(R.id.textViewBook)
        }
    }
    /**
     * The CheckBox toggles itself before onClick runs, so isChecked here is already the new state
     * and is stored as is. The box is looked up through holder, so a recycled row writes the key
     * of its current item.
     */
    class CheckClickListener(private var holder: DayViewHolder, private var editor: SharedPreferences.Editor?, private var backupManager: BackupManager): View.OnClickListener {
        override fun onClick(v:View) {
            when {
                holder.itemView.findViewById<CheckBox>(R.id.checkBox).isChecked -> {

                    Log.v("Cliquei", "Cliqui check 1 " + holder.itemView.findViewById<CheckBox>(R.id.checkBox).tag.toString())
                    editor?.putBoolean(holder.itemView.findViewById<CheckBox>(R.id.checkBox).tag.toString(), true)
                }
                else -> {

                    Log.v("Cliquei", "Cliqui check 2 " + holder.itemView.findViewById<CheckBox>(R.id.checkBox).tag.toString())
                    editor?.putBoolean(holder.itemView.findViewById<CheckBox>(R.id.checkBox).tag.toString(),false)
                }
            }
            // apply saves in the background, and dataChanged then asks the Android backup service
            // to schedule a backup. A null editor skips saving but still sends the notification.
            editor?.apply()
            backupManager.dataChanged()

        }
    }
}
