/*
 * Turns text into a bitmap as an AsyncTask. Params carries the text, wrap width, size, colours and
 * typeface, and the constructor takes them with the callback. doInBackground lays the text out
 * with StaticLayout and sizes a bitmap to the widest line and the layout height. It fills the
 * bitmap with the background colour, then draws the text. onPostExecute hands the bitmap to the
 * callback on the main thread.
 */
package tasks;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * Renders text, wrapped to a width, into a bitmap the size of the text on a background colour.
 */
public class TextBitmapTask extends AsyncTask<Void, Void, Bitmap> {
    /**
     * The text's alignment, as an index of Layout.Alignment: 0 is ALIGN_NORMAL.
     */
    public static final int MODE = 0;
    public Params params;
    public Callback callback;

    public static class Params {
        public CharSequence text;
        public int width, textSize, textColor, backgroundColor;
        public Typeface typeface;
    }

    public interface Callback {
        void onTextBitmap(Bitmap bitmap);
    }

    public TextBitmapTask(Params params, Callback callback) {
        this.params = params;
        this.callback = callback;
    }

    @Override
    public Bitmap doInBackground(Void... voids) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(params.textSize);
        paint.setTypeface(params.typeface);
        paint.setColor(params.textColor);
        // params.width is the wrap width: lines longer than it break onto further lines.
        StaticLayout layout = StaticLayout.Builder.obtain(params.text, 0, params.text.length(),
                paint, params.width).setAlignment(Layout.Alignment.values()[MODE]).build();
        // Starting at 1 keeps the bitmap at least one pixel wide, so a layout whose lines have no
        // width still gives a valid bitmap.
        float width = 1;
        for (int i = 0; i < layout.getLineCount(); i++) {
            // getLineWidth measures the text of the line, not the wrap width, so the bitmap is
            // only as wide as the longest line; lines of 80.3 and 120.6 pixels give a 121-pixel
            // bitmap.
            width = Math.max(width, layout.getLineWidth(i));
        }
        Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(width), layout.getHeight(),
                Bitmap.Config.ARGB_8888);
        // The background is filled first, so the text drawn on top keeps its own colour.
        bitmap.eraseColor(params.backgroundColor);
        layout.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Override
    public void onPostExecute(Bitmap bitmap) {
        callback.onTextBitmap(bitmap);
    }
}
