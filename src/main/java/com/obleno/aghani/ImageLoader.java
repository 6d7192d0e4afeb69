/*
 * Sets a drawable resource on an ImageView.
 */
package com.obleno.aghani;

import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Loads a drawable resource into an image view.
 */
public final class ImageLoader {

    private ImageLoader() {
    }

    public static void loadImage(ImageView view, Resources resources, int drawableId) {
        // The null theme loads the drawable without theme attributes; this overload of getDrawable
        // needs API level 21.
        view.setImageDrawable(resources.getDrawable(drawableId, null));
    }
}
