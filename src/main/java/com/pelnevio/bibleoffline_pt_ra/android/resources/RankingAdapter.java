/*
 * Shows UserScore entries as card rows, each with a display name and a score formatted for the
 * device locale. The name comes from the username, else from the part of the email before the at
 * sign, else asterisks. The constructor keeps the list and context, and onCreateViewHolder passes
 * that context to each holder.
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

import app.model.UserScore;

import java.util.List;

public class RankingAdapter extends RecyclerView.Adapter<RankingAdapter.RankingViewHolder> {

    private List<UserScore> rankings;
    public Context context;
    private SharedPreferences preferences;

    /**
     * A non-static inner class, so each holder keeps a reference to its adapter; it finds the
     * name, score and card views once, when it is created.
     */
    public class RankingViewHolder extends RecyclerView.ViewHolder {
        protected TextView nameText;
        protected TextView scoreText;
        protected CardView cardView;


        public RankingViewHolder(View v, Context context) {
            super(v);
            nameText = (TextView) v.findViewById(R.id.nome);
            scoreText = (TextView) v.findViewById(R.id.pontos);
            cardView = (CardView) v.findViewById(R.id.card_view);

        }

    }

    /**
     * The list is kept as the same object, not a copy; context must be non-null, because it is
     * used at once to open the "Options" preferences and is later passed to holders.
     */
    public RankingAdapter(List<UserScore> rankings, Context context) {
        this.rankings = rankings;
        this.context = context;
        new BackupManager(this.context);
        preferences = this.context.getSharedPreferences("Options", Context.MODE_PRIVATE);
        String versao = preferences.getString("versaob", this.context.getString(R.string.versaob));
        SharedPreferences.Editor settings = preferences.edit();
    }

    @Override
    public void onBindViewHolder(RankingViewHolder holder, int i) {
        UserScore userScore = rankings.get(i);
        // Name fallback: an email whose at sign is at index 5 shows its first five characters; an
        // email that starts with the at sign or has none gives "***", because indexOf returns 0 or
        // -1.
        if (userScore.username == null) {
            if (userScore.email == null) {
                holder.nameText.setText("***");
            } else {
                int arroba = userScore.email.indexOf("@");
                if (arroba > 0) {
                    String username = userScore.email.substring(0, arroba);
                    holder.nameText.setText(username);
                } else {
                    holder.nameText.setText("***");
                }
            }
        } else {
            holder.nameText.setText(userScore.username);
        }
        // The pattern adds thousands separators and drops decimals, using the locale of the card's
        // resources. For example, 12345.6 rounds half up and shows as 12,346 in an English locale
        // and with a period separator in Brazilian Portuguese.
        holder.scoreText.setText(String.format(holder.cardView.getResources().getConfiguration().locale, "%1$,.0f", userScore.pontuacaop));
    }

    @Override
    public RankingViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The holder looks up the nome, pontos and card_view ids, so this layout must contain
        // them.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_lista_jogos_ranking, viewGroup, false);
        return new RankingViewHolder(v, context);
    }

    @Override
    public int getItemCount() {
        return rankings.size();
    }

}
