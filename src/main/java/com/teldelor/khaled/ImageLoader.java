package com.teldelor.khaled;

import android.content.res.Resources;
import android.widget.ImageView;

/** Sets a drawable resource as a screen's background image. */
final class ImageLoader {
    static void loadImage(ImageView imageView, Resources resources, int drawableId) {
        imageView.setBackgroundDrawable(resources.getDrawable(drawableId));
    }
}
