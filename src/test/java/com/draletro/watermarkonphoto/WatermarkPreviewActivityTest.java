/*
 * Runs the watermark preview screen under Robolectric with native graphics and checks actual
 * pixels. Each test builds a 400 × 300 all-green photo and starts the activity on it. The tests
 * drive the screen through clicks, key presses and the colour dialog, then flush the main looper
 * with idle(). They assert on the rendered preview, the stored preferences and any toasts. Green
 * marks photo pixels, so any other colour in the preview belongs to the watermark.
 */
package com.draletro.watermarkonphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.jrummyapps.android.colorpicker.ColorPanelView;
import com.jrummyapps.android.colorpicker.ColorPickerDialog;

import helpers.FontUtils;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Native graphics mode makes drawing produce real pixels, which getPixel checks below; the config
 * swaps in the decoding MediaStore shadow.
 */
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
        // Runs each AsyncTask's background work at once on the calling thread; results posted to
        // the main looper are delivered by idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static Uri photo() throws Exception {
        // The size and colour are relied on throughout: 400 is the row width watermarkWidth scans,
        // and green marks photo pixels.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * setup() takes the activity through create, start and resume; idle() then runs the work they
     * posted, such as loading the photo.
     */
    static WatermarkPreviewActivity start(Uri uri) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WatermarkPreviewActivity.class)
                .putExtra("extraUri", uri);
        WatermarkPreviewActivity activity = Robolectric.buildActivity(WatermarkPreviewActivity.class, intent)
                .setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Bitmap preview(WatermarkPreviewActivity activity) {
        return ((BitmapDrawable) activity.imageHolder.getDrawable()).getBitmap();
    }

    static void convert(WatermarkPreviewActivity activity, String text) {
        activity.watermarkText.setText(text);
        activity.findViewById(R.id.convert_text_to_bmp).performClick();
        idle();
    }

    /** The watermark's width in pixels in the preview's row y: the pixels that are not the photo's. */
    static int watermarkWidth(WatermarkPreviewActivity activity, int y) {
        // Counts each pixel of the row that is not green, so it assumes the watermark never draws
        // pure green.
        int width = 0;
        for (int x = 0; x < 400; x++) {
            width += preview(activity).getPixel(x, y) == Color.GREEN ? 0 : 1;
        }
        return width;
    }

    static boolean shows(Bitmap bitmap, int color) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Moves a seek bar one key step, as the user does, and returns its label. */
    static String move(WatermarkPreviewActivity activity, int seekId, int keyCode, int labelId) {
        // A directional key moves the bar by one key increment and counts as a user change, so the
        // bound setting is stored as it would be after a drag.
        activity.findViewById(seekId).onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        idle();
        return ((TextView) activity.findViewById(labelId)).getText().toString();
    }

    /** Opens the colour dialog from the view, picks a colour of its palette and confirms it. */
    static int pickColor(WatermarkPreviewActivity activity, int viewId, int dialogId) {
        activity.findViewById(viewId).performClick();
        idle();
        ColorPickerDialog fragment = (ColorPickerDialog) activity.getFragmentManager()
                .findFragmentByTag("color-picker-dialog");
        assertEquals(dialogId, fragment.getArguments().getInt("id"));
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertTrue(dialog.isShowing());
        GridView palette = dialog.findViewById(R.id.gridView);
        // Takes the fourth swatch of the palette; the test needs only some colour other than the
        // defaults, and reads the panel's colour to learn which one.
        ColorPanelView panel = palette.getChildAt(3).findViewById(R.id.cpv_color_panel_view);
        panel.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return panel.getColor();
    }

    @Test
    public void opensWithPhoto() throws Exception {
        WatermarkPreviewActivity activity = start(photo());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Watermark Setting", toolbar.getTitle());
        assertNotNull(toolbar.getNavigationIcon());
        // The output folder must already exist after start-up, before anything is saved.
        assertTrue(new File(activity.outputPath).getParentFile().isDirectory());
        assertEquals(400, preview(activity).getWidth());
        assertEquals(300, preview(activity).getHeight());
        assertEquals(Color.GREEN, preview(activity).getPixel(200, 150));
    }

    @Test
    public void convertOverlaysTextOnPhotoAndEmptyTextDoesNothing() throws Exception {
        WatermarkPreviewActivity activity = start(photo());
        convert(activity, "");
        // Empty text produces no overlay, and the preview stays the plain photo.
        assertNull(activity.overlayBitmap);
        assertEquals(Color.GREEN, preview(activity).getPixel(2, 2));

        convert(activity, "Hi");
        Bitmap shown = preview(activity);
        // The preview draws the watermark at half size: with OverlayTask's rounding, an overlay
        // 121 pixels wide shows as 61.
        assertEquals(Math.round(activity.overlayBitmap.getWidth() * 0.5f), watermarkWidth(activity, 2));
        // Pixel (2,2) lies inside the watermark's background, which the test expects to be black,
        // while its text is expected to be red.
        assertEquals(Color.BLACK, shown.getPixel(2, 2));
        assertTrue(shows(shown, Color.RED));
        assertEquals(Color.GREEN, shown.getPixel(399, 299));
    }

    @Test
    public void chosenFontIsStoredAndRendered() throws Exception {
        WatermarkPreviewActivity activity = start(photo());
        convert(activity, "Hi");
        Bitmap before = activity.overlayBitmap;
        activity.fontSpinner.setSelection(2);
        idle();
        // The spinner's selection index is stored under watermarkFontIndex, and the text is
        // rendered again with the new font.
        assertEquals(2, App.preferences.getInt("watermarkFontIndex", 0));
        assertNotEquals(before.getWidth(), activity.overlayBitmap.getWidth());
        // assertSame holds because FontUtils returns its cached instance for the same file name,
        // so the spinner row and this call share one typeface.
        assertSame(FontUtils.getTypeface("DejaVuSansMono.ttf", activity),
                ((TextView) activity.fontSpinner.getSelectedView()).getTypeface());
    }

    @Test
    public void textColourIsPickedStoredAndRendered() throws Exception {
        WatermarkPreviewActivity activity = start(photo());
        convert(activity, "Hi");
        int color = pickColor(activity, R.id.txtTextColor, 1001);
        assertEquals(color, App.preferences.getInt("watermarkTextColor", 0));
        assertEquals(color, ((ColorDrawable) activity.textColorView.getDrawable()).getColor());
        assertTrue(shows(preview(activity), color));
        // After a new text colour is picked, no red text is left, which shows the overlay was
        // rendered again rather than tinted.
        assertFalse(shows(preview(activity), Color.RED));
    }

    @Test
    public void backgroundColourIsPickedStoredAndRendered() throws Exception {
        WatermarkPreviewActivity activity = start(photo());
        convert(activity, "Hi");
        int color = pickColor(activity, R.id.imgBackColor, 1002);
        assertEquals(color, App.preferences.getInt("watermarkBackColor", 0));
        assertEquals(color, ((ColorDrawable) activity.backColorView.getDrawable()).getColor());
        assertEquals(color, preview(activity).getPixel(2, 2));
    }

    @Test
    public void positionBarsMoveTheWatermark() throws Exception {
        WatermarkPreviewActivity activity = start(photo());
        convert(activity, "Hi");
        int width = watermarkWidth(activity, 2);
        assertEquals("From left: 20 px", move(activity, R.id.left_seek, KeyEvent.KEYCODE_DPAD_RIGHT, R.id.left_label));
        assertEquals(20, App.preferences.getInt("PositionFromLeft", 0));
        // With the watermark moved 20 pixels right, x 18 shows photo and x 22 shows watermark;
        // rows 13 and 17 test the 15-pixel move down in the same way.
        assertEquals(Color.GREEN, preview(activity).getPixel(18, 2));
        assertEquals(Color.BLACK, preview(activity).getPixel(22, 2));
        assertEquals("From top: 15 px", move(activity, R.id.top_seek, KeyEvent.KEYCODE_DPAD_RIGHT, R.id.top_label));
        assertEquals(Color.GREEN, preview(activity).getPixel(22, 13));
        assertEquals(Color.BLACK, preview(activity).getPixel(22, 17));
        // Moving the watermark leaves its width unchanged.
        assertEquals(width, watermarkWidth(activity, 17));
    }

    @Test
    public void scaleBarResizesTheWatermark() throws Exception {
        WatermarkPreviewActivity activity = start(photo());
        convert(activity, "Hi");
        // One step right raises the scale from 0.5 to 0.58, and the drawn width follows, rounded
        // as in OverlayTask.
        assertEquals("Scale: 0.58", move(activity, R.id.scale_size, KeyEvent.KEYCODE_DPAD_RIGHT, R.id.scale_label));
        assertEquals(Math.round(activity.overlayBitmap.getWidth() * 0.58f), watermarkWidth(activity, 2));
    }

    @Test
    public void opacityBarFadesTheWatermark() throws Exception {
        WatermarkPreviewActivity activity = start(photo());
        convert(activity, "Hi");
        assertEquals("Opacity: 242", move(activity, R.id.opacity_seek, KeyEvent.KEYCODE_DPAD_LEFT, R.id.opacity_label));
        int pixel = preview(activity).getPixel(2, 2);
        // At alpha 242, a black pixel over green 255 leaves 255 × (255 − 242) / 255 = 13 of green;
        // the delta allows for rounding.
        assertEquals(13, Color.green(pixel), 1);
    }

    @Test
    public void doneSavesTheWatermarkedImageOnlyOnceThereIsOne() throws Exception {
        WatermarkPreviewActivity activity = start(photo());
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        File output = new File(activity.outputPath);
        menu.performIdentifierAction(R.id.done, 0);
        idle();
        // Before any watermark exists, Done neither writes a file nor shows a toast.
        assertFalse(output.exists());
        assertNull(ShadowToast.getLatestToast());

        convert(activity, "Hi");
        menu.performIdentifierAction(R.id.done, 0);
        idle();
        assertEquals("Image saved successfully.", ShadowToast.getTextOfLatestToast());
        // The saved file must decode to exactly the pixels shown in the preview.
        assertTrue(BitmapFactory.decodeFile(output.getPath()).sameAs(preview(activity)));

        // Deleting the file and its folder makes the next save fail, which must give the error
        // toast.
        assertTrue(output.delete() && output.getParentFile().delete());
        menu.performIdentifierAction(R.id.done, 0);
        idle();
        assertEquals("Image could not be saved.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutReadablePhotoConvertShowsTheTextAlone() {
        // Both cases matter: a null extra, and a file that cannot be opened.
        for (Uri uri : new Uri[]{null, Uri.fromFile(new File("missing.png"))}) {
            WatermarkPreviewActivity activity = start(uri);
            convert(activity, "Hi");
            assertEquals("Base Image required first!", ShadowToast.getTextOfLatestToast());
            // Without a photo, the preview shows the text bitmap itself, and no composite is made.
            assertSame(activity.overlayBitmap, preview(activity));
            assertNull(activity.resultBitmap);
        }
    }
}
