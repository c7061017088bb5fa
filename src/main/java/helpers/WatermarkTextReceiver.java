package helpers;

import android.graphics.Bitmap;

import com.draletro.watermarkonphoto.WatermarkPreviewActivity;

import tasks.TextBitmapTask;

/**
 * Takes the rendered watermark text as the activity's overlay and refreshes its preview.
 */
public class WatermarkTextReceiver implements TextBitmapTask.Callback {
    public WatermarkPreviewActivity activity;

    public WatermarkTextReceiver(WatermarkPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTextBitmap(Bitmap bitmap) {
        activity.overlayBitmap = bitmap;
        activity.updatePreview();
    }
}
