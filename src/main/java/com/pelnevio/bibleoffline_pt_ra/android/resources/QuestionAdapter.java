/*
 * Shows one card per QuizQuestion with its pergunta text and its alternativa label. Taps and long
 * presses are reported to a QuestionClickListener together with the adapter position. Each card
 * also carries rcerta, alternativa and explicacao as view tags for handlers that need them.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;

import app.model.QuizQuestion;

import java.util.List;

public  class QuestionAdapter extends RecyclerView.Adapter<QuestionAdapter.QuestionViewHolder> {
    public Context context;
    /**
     * Static, so it is shared by every QuestionAdapter instance: the listener set last through any
     * adapter receives clicks from all of them.
     */
    private static QuestionClickListener clickListener;
    private SharedPreferences prefs;
    private List<QuizQuestion> questions;
    public QuestionAdapter(List<QuizQuestion> questions, Context context) {
        this.questions = questions;
        this.context = context;
        BackupManager backupM = new BackupManager(this.context);
        prefs =  this.context.getSharedPreferences("Options", Context.MODE_PRIVATE);
        String versao = prefs.getString("versaob", this.context.getString(R.string.versaob));
        SharedPreferences.Editor prefsEditor = prefs.edit();

    }




    @Override
    public void onBindViewHolder(QuestionViewHolder holder, final int position) {
        QuizQuestion question = questions.get(position);
        // Any exception while filling a row is caught and ignored, which leaves that row partly
        // bound.
        try {

            holder.questionTitle.setText(question.pergunta);
            // The label is the alternative followed by ") ", so alternative b shows as "b) ".
            holder.number.setText(question.alternativa + ") ");
            // String resource ids serve only as distinct tag keys, and a handler must read the
            // values back with these same ids.
            holder.cardView.setTag(R.string.about, question.rcerta);
            holder.cardView.setTag(R.string.action_settings, question.alternativa);
            holder.cardView.setTag(R.string.menu_church, question.explicacao);
        } catch (Exception ex){}
    }

    @Override
    public QuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.card_lista_jogos_perguntas, parent, false);

        return new QuestionViewHolder(v, context);
    }


    @Override
    public int getItemCount() {
        return questions.size();
    }

    public void setClickListener(QuestionClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public class QuestionViewHolder extends RecyclerView.ViewHolder implements  View.OnClickListener, View.OnLongClickListener {
        protected TextView questionTitle;
        protected TextView number;

        protected CardView cardView;



        public QuestionViewHolder(View itemView, Context context) {
            super(itemView);
            // The whole item view is the click target, so listeners receive the item view, not the
            // inner card.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            number = (TextView) itemView.findViewById(R.id.perguntanumber);
            questionTitle = (TextView) itemView.findViewById(R.id.perguntatitulo);
            cardView = (CardView) itemView.findViewById(R.id.card_view);




        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can return RecyclerView.NO_POSITION while the list is being
            // updated, and the listener receives that value unchanged.
            clickListener.onQuestionClick(getAdapterPosition(), v);

        }

        @Override
        public boolean onLongClick(View v) {
            clickListener.onQuestionLongClick(getAdapterPosition(), v);
            // Returning true consumes the long press, so releasing the touch does not also
            // trigger onClick.
            return true;
        }

    }

    public interface QuestionClickListener {
        void onQuestionClick(int position, View view);
        void onQuestionLongClick(int position, View view);
    }



}
