package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.graphics.drawable.Drawable;

/**
 * One reading plan (or one plan category) as the plan lists show it. The plans screen fills the
 * fields from the parallel plan arrays (image_icon, image_fundo, image_degrade, string_titulo,
 * string_descricao, string_cod). The apostolic list calls the background image "background", the
 * description "nota" and a started plan "selected".
 */
public class PlanItem {
    public Drawable icon;
    public String backgroundImage;
    public int position;
    public Drawable gradient;
    public String title;
    public String description;
    public String code;
    public boolean active;
    public int progress;

    public String getTitle() {
        return title;
    }

    public String getNota() {
        return description;
    }

    public String getBackground() {
        return backgroundImage;
    }

    public void setBackground(String background) {
        this.backgroundImage = background;
    }

    public boolean getSelected() {
        return active;
    }

    public void setSelected(boolean selected) {
        this.active = selected;
    }
}
