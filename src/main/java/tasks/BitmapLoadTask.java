package tasks;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the image at uri with the given sample size, brings it to width x height and hands it
 * to the callback.
 */
public class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {
    public ContentResolver resolver;
    public Uri uri;
    public int sampleSize, width, height;
    public Callback callback;

    public interface Callback {
        void onBitmapLoaded(Bitmap bitmap);
    }

    @Override
    public Bitmap doInBackground(Void... voids) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        try (InputStream in = resolver.openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            return Bitmap.createScaledBitmap(bitmap, width, height, true);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void onPostExecute(Bitmap bitmap) {
        callback.onBitmapLoaded(bitmap);
    }
}
