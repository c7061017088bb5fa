/*
 * Shows a colour swatch by setting a flat ColorDrawable of that colour as an ImageView's image.
 */
package helpers;

import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

/**
 * Shows colours on swatch images.
 */
public class ColorHelper {
    public static void applyColor(ImageView imageView, int color) {
        imageView.setImageDrawable(new ColorDrawable(color));
    }
}
