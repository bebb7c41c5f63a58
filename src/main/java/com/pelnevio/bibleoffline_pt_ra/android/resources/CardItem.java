/*
 * Mutable data holder for one card entry; every field is public, there is no constructor logic,
 * and only description, subtitle and title have getters.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.graphics.drawable.Drawable;

public class CardItem {

    public LetterAvatarDrawable link;
    public String description;
    public Drawable icon;
    public Drawable iconAlt;
    /**
     * Boxed, so it is null until set, and using it directly in an if before then throws
     * NullPointerException.
     */
    public Boolean enabled;
    public String title;
    public String subtitle;
    public String status;
    public int score;
    public int count;
    public String extra;
    public int level;
    public String category;
    public int position;
    public String getDescription() {
        return description;
    }
    public String getSubtitle() {
        return subtitle;
    }
    public String getTitle() {
        return title;
    }

}
