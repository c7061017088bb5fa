/*
 * Caches typefaces by asset file name. The first request for a name creates the typeface from the
 * assets; later requests return that same instance. The method is synchronized because the static
 * map is shared.
 */
package helpers;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads fonts from the app's assets, each file once.
 */
public class FontUtils {
    private static final Map<String, Typeface> typefaces = new HashMap<>();

    public static synchronized Typeface getTypeface(String fileName, Context context) {
        Typeface typeface = typefaces.get(fileName);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), fileName);
            typefaces.put(fileName, typeface);
        }
        return typeface;
    }
}
