/*
 * Binds each QuizProgress to a theme card and turns a tap into a QuizActivity launch carrying the
 * extras that activity reads. perguntalast becomes the resume point, so a theme continues after
 * its last answered question. Views are looked up once per holder and reused as rows are recycled.
 */
package app.core.game.quiz.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.squareup.picasso.Picasso;

import app.core.game.quiz.QuizActivity;
import app.model.QuizProgress;

import java.util.List;

/**
 * Quiz theme cards: title, subtitle, the user's points in the theme and the last question
 * answered. A tap starts (or resumes) the theme's quiz.
 */
public class QuizAdapter extends RecyclerView.Adapter<QuizAdapter.QuizViewHolder> {

    public static class QuizViewHolder extends RecyclerView.ViewHolder {
        final TextView titulo;
        final TextView subtitulo;
        final TextView pontos;
        final ImageView foto;

        QuizViewHolder(View v) {
            super(v);
            titulo = v.findViewById(R.id.titulo);
            subtitulo = v.findViewById(R.id.subtitulo);
            pontos = v.findViewById(R.id.pontos);
            foto = v.findViewById(R.id.imagem);
        }
    }

    /**
     * Stored as the caller's own list, not a copy, so changes to it appear only after the matching
     * notify call.
     */
    private final List<QuizProgress> items;
    private final Context context;

    public QuizAdapter(List<QuizProgress> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public QuizViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new QuizViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_quiz_tema, parent, false));
    }

    @Override
    public void onBindViewHolder(QuizViewHolder holder, int position) {
        final QuizProgress item = items.get(position);
        holder.titulo.setText(item.titulo);
        holder.subtitulo.setText(item.subtitulo);
        // pontuacaop is cast to int, dropping any fraction; for example, 40.0 shows as 40 followed
        // by the tab_jogos_result string.
        holder.pontos.setText(String.format("%d %s", (int) item.pontuacaop, context.getString(R.string.tab_jogos_result)));
        if (item.foto != null && !item.foto.isEmpty()) {
            Picasso.get().load(item.foto).into(holder.foto);
        } else {
            // Cancels any pending load into this recycled view and clears it, so a card without a
            // photo does not show the image the view held for another theme.
            Picasso.get().cancelRequest(holder.foto);
            holder.foto.setImageDrawable(null);
        }
        // The listener is replaced on every bind and captures that bind's item, so a tap launches
        // the theme the card currently shows.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, QuizActivity.class);
            intent.putExtra(QuizActivity.EXTRA_TEMA, item.id);
            intent.putExtra(QuizActivity.EXTRA_TITULO, item.titulo);
            intent.putExtra(QuizActivity.EXTRA_ULTIMA, item.perguntalast);
            // The mode is fixed to MODO_RANK, so answers from this list also raise the user's
            // overall total.
            intent.putExtra(QuizActivity.EXTRA_MODO, QuizActivity.MODO_RANK);
            context.startActivity(intent);
        });
    }
}
