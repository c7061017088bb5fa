package com.draletro.watermarkonphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WatermarkPreviewActivityTest.DecodingMediaStore.class)
public class WatermarkPreviewActivityTest {
    /**
     * Robolectric's own MediaStore shadow answers every getBitmap with a blank 100 x 100 bitmap;
     * this one decodes the photo, as Android does.
     */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingMediaStore {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    @Before
    public void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static Uri photo() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    static WatermarkPreviewActivity start(Uri uri) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WatermarkPreviewActivity.class)
                .putExtra("extraUri", uri);
        WatermarkPreviewActivity activity = Robolectric.buildActivity(WatermarkPreviewActivity.class, intent)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static Bitmap preview(WatermarkPreviewActivity activity) {
        return ((BitmapDrawable) activity.imageHolder.getDrawable()).getBitmap();
    }

    @Test
    public void opensWithPhoto() throws Exception {
        WatermarkPreviewActivity activity = start(photo());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Watermark Setting", toolbar.getTitle());
        assertTrue(new File(activity.outputPath).getParentFile().isDirectory());
        assertEquals(400, preview(activity).getWidth());
        assertEquals(Color.GREEN, preview(activity).getPixel(200, 150));
    }
}
