package com.pelnevio.bibleoffline_pt_ra.bibleoffline.inbox.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.inbox.InboxDetailActivity;

import app.model.ContentItem;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Inbox rows: a message's title and text in the device language ("pt" when the message has none
 * in it). A tap opens the message (extras "titulo", "conteudo", "tipo").
 */
public class InboxAdapter extends RecyclerView.Adapter<InboxAdapter.InboxViewHolder> {

    public static class InboxViewHolder extends RecyclerView.ViewHolder {
        final TextView titulo;
        final TextView texto;

        InboxViewHolder(View v) {
            super(v);
            titulo = v.findViewById(R.id.titulo);
            texto = v.findViewById(R.id.conteudo);
        }
    }

    private final List<ContentItem> items;
    private final Context context;

    public InboxAdapter(List<ContentItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    static String inLanguage(Map<String, String> texts) {
        if (texts == null) return "";
        String t = texts.get(Locale.getDefault().getLanguage());
        if (t == null) t = texts.get("pt");
        return t == null ? "" : t;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public InboxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new InboxViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_inbox_item, parent, false));
    }

    @Override
    public void onBindViewHolder(InboxViewHolder holder, int position) {
        final ContentItem item = items.get(position);
        final String titulo = inLanguage(item.titulo);
        final String texto = inLanguage(item.texto);
        holder.titulo.setText(titulo);
        holder.texto.setText(texto);
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, InboxDetailActivity.class);
            intent.putExtra("titulo", titulo);
            intent.putExtra("conteudo", texto);
            intent.putExtra("tipo", item.tipo);
            context.startActivity(intent);
        });
    }
}
