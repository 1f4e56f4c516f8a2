package com.zenvolor.eyoklama.Components.SwipeMenu;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * One button of a row's menu: a background, an icon on it, and a width in pixels.
 */
public class SwipeMenuItem {

    private final Context context;
    private Drawable background;
    private Drawable icon;
    private int width;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    /**
     * Takes a colour or drawable resource.
     */
    public void setBackground(int resId) {
        background = ContextCompat.getDrawable(context, resId);
    }

    Drawable getBackground() {
        return background;
    }

    public void setIcon(int resId) {
        icon = ContextCompat.getDrawable(context, resId);
    }

    Drawable getIcon() {
        return icon;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    int getWidth() {
        return width;
    }
}
