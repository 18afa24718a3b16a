// Replacement for the stfalcon image viewer library (not served by any registry here):
// written from the app's callers, with only the members they use.
package com.stfalcon.imageviewer.loader;

import android.widget.ImageView;

/** Loads one image of the viewer into its ImageView. */
public interface ImageLoader<T> {
    void loadImage(ImageView imageView, T image);
}
