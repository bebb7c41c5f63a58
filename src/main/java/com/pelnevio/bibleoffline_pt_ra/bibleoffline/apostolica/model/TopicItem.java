/*
 * Holds a title string, a background image string and an icon drawable for one topic entry.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.model;

import android.graphics.drawable.Drawable;

public class TopicItem {



    public String string_titulo;
    public String image_fundo;
    public Drawable image_icon;

    public TopicItem(){
    }


    public String getTitle() {
        return string_titulo;
    }

}
