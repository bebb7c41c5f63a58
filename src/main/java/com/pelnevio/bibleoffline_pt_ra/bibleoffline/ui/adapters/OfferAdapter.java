package com.pelnevio.bibleoffline_pt_ra.bibleoffline.ui.adapters;

import android.content.Context;

import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.ofertas.OfertasInsideActivity;

import java.util.List;

import app.model.ReadingNote;

/** Offerings (title and note); a tap opens the offering's page, by its number in verses. */
public class OfferAdapter extends BooksAdapter {

    public OfferAdapter(List<ReadingNote> items, Context context) {
        super(items, context, OfertasInsideActivity.class, "item");
    }
}
