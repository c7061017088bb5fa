/*
 * Composites the watermark onto the photo as an AsyncTask. The caller sets the public fields, then
 * executes the task. The task returns a new bitmap with the overlay drawn on it, and passes that
 * result to the callback on the main thread.
 */
package tasks;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;

/**
 * Draws the overlay, scaled and with the given alpha, at left/top on a copy of the base bitmap.
 */
public class OverlayTask extends AsyncTask<Void, Void, Bitmap> {
    public Bitmap baseBitmap, overlayBitmap;
    public float scale;
    public int top, left;
    /**
     * Alpha from 0 to 255.
     */
    public int opacity;
    public Callback callback;

    public interface Callback {
        void createImageWithOverlay(Bitmap bitmap);
    }

    @Override
    public Bitmap doInBackground(Void... voids) {
        // A mutable ARGB copy is drawn on, so baseBitmap itself stays unchanged and can be reused
        // for the next preview.
        Bitmap result = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha(opacity);
        // Rounds the scaled size, for example 121 × 0.5 = 60.5 gives 61 pixels.
        int width = Math.round(overlayBitmap.getWidth() * scale);
        int height = Math.round(overlayBitmap.getHeight() * scale);
        // A null source rectangle takes the whole overlay, stretched into the destination
        // rectangle.
        new Canvas(result).drawBitmap(overlayBitmap, null,
                new Rect(left, top, left + width, top + height), paint);
        return result;
    }

    @Override
    public void onPostExecute(Bitmap bitmap) {
        callback.createImageWithOverlay(bitmap);
    }
}
