/*
 * Shows a list of ReadingNote entries as cards with title and nota, and opens a screen when a card
 * is tapped. onBindViewHolder stores each entry's verses and nota as view tags. The click handler
 * reads the nota tag back and opens InboxDetailActivity with title and verses when it contains
 * "RP", or PersonagensInsideActivity with verses otherwise. setItems swaps in a copy of a new list
 * and redraws.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.ui.adapters;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.personagens.PersonagensInsideActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.inbox.InboxDetailActivity;

import app.model.ReadingNote;

import java.util.ArrayList;
import java.util.List;

public class StudiesAdapter2
        extends RecyclerView.Adapter<StudiesAdapter2.StudyViewHolder> {

    /**
     * Holds the three views of one card so binding doesn't search the layout again.
     */
    public class StudyViewHolder
            extends RecyclerView.ViewHolder {

        protected TextView notaView;
        protected TextView titleView;

        public StudyViewHolder(View v, Context context) {

            super(v);

            titleView = (TextView) v.findViewById(com.inmobi.ads.R.id.title);
            notaView = (TextView) v.findViewById(R.id.nota);
            cardView = (CardView) v.findViewById(R.id.card_view);

        }

        protected CardView cardView;

    }
    /**
     * The constructor keeps the caller's list itself, so the caller's later changes show up after
     * a notify; setItems stores a copy instead.
     */
    private List<ReadingNote> items;
    public Context context;
    private SharedPreferences prefs;

    public StudiesAdapter2(List<ReadingNote> itens, Context c) {
        items = itens;
        context = c;
        new BackupManager(context);
        prefs = context.getSharedPreferences("Options", Context.MODE_PRIVATE);
        String versaoB = (prefs.getString("versaob", context.getString(R.string.versaob)));
        SharedPreferences.Editor editor = prefs.edit();

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(StudyViewHolder studyViewHolder, int i) {
        final ReadingNote itemM = items.get(i);

        studyViewHolder.titleView.setText(itemM.title);

        studyViewHolder.notaView.setText(itemM.nota);

        // Tags keyed by resource ids, which setTag(int, Object) requires; the click listener reads
        // them back from the view it receives.
        studyViewHolder.cardView.setTag(R.string.livro, itemM.verses);
        studyViewHolder.cardView.setTag(R.string.versiculo, itemM.nota);

        studyViewHolder.cardView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The check is a case-sensitive substring test, so a nota such as "XRP1" also
                // takes this branch.
                if (v.getTag(R.string.versiculo).toString().contains("RP")) {
                    Intent i = new Intent(v.getContext(), InboxDetailActivity.class);
                    String titulo = itemM.title;
                    String mensagem = itemM.verses;
                    String tipo = "detail";

                    i.putExtra("titulo", titulo);
                    i.putExtra("conteudo", mensagem);
                    i.putExtra("tipo", tipo);
                    // CLEAR_TOP finishes any activities above an existing InboxDetailActivity on
                    // the back stack and returns to it.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    v.getContext().startActivity(i);
                } else {
                    Intent intent = new Intent(v.getContext(), PersonagensInsideActivity.class);
                    intent.putExtra("item", String.valueOf(v.getTag(R.string.livro)));
                    // setFlags replaces any flags on the intent with NEW_TASK alone.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    v.getContext().startActivity(intent);
                }
            }
        });

    }

    @Override
    public StudyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        // attachToRoot is false because the RecyclerView adds the view itself; the parent only
        // supplies layout parameters.
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.cardestudoslayout, viewGroup, false);

        StudyViewHolder studyViewHolder = new StudyViewHolder(itemView, context);

        return studyViewHolder;

    }

    public void setItems(List<ReadingNote> items) {
        this.items = new ArrayList<>();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

}
