/*
 * Lets the user watermark an image passed in the "extraUri" intent extra, choose text, font, text
 * and background colors, position, scale and opacity, preview the result, and save it as a PNG.
 * Settings go through App.preferences: the seek bars, font spinner and color picker write keys,
 * and preferenceListener copies them into fields, updates the labels and calls applyWatermark.
 * applyWatermark renders the text in a TextBitmapTask whose result goes to a
 * WatermarkTextReceiver. updatePreview merges baseBitmap, loaded by BitmapLoadTask, with
 * overlayBitmap in an OverlayTask to produce resultBitmap. The done menu item saves that bitmap
 * through SaveImageTask to outputPath.
 */
package com.draletro.watermarkonphoto;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jrummyapps.android.colorpicker.ColorPickerDialog;
import com.jrummyapps.android.colorpicker.ColorPickerDialogListener;
import com.jrummyapps.android.colorpicker.ColorShape;

import helpers.ColorHelper;
import helpers.FontUtils;
import helpers.WatermarkTextReceiver;

import tasks.BitmapLoadTask;
import tasks.OverlayTask;
import tasks.TextBitmapTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

public class WatermarkPreviewActivity extends AppCompatActivity implements View.OnClickListener,
        ColorPickerDialogListener {
    /**
     * Holds the latest composite from OverlayTask; it stays null until an overlay finishes, and
     * saving is skipped while it is null.
     */
    public Bitmap resultBitmap = null;
    /**
     * baseBitmap is set by the BitmapLoadTask callback in onCreate; overlayBitmap is only read in
     * this class, and updatePreview needs both to build a composite.
     */
    public Bitmap baseBitmap, overlayBitmap;
    /**
     * Set once in onCreate to a time-stamped PNG path, so every save from one activity instance
     * writes to the same file.
     */
    public String outputPath = "";
    public EditText watermarkText;
    public ImageView imageHolder;
    public Bitmap sourceBitmap;
    public Uri imageUri;
    /**
     * Offsets handed to OverlayTask as left and top; each creation starts them at 0 and only the
     * preference listener changes them.
     */
    public int positionFromTop = 0, positionFromLeft = 0;
    public ImageView textColorView, backColorView;
    public Spinner fontSpinner;
    /**
     * Range 0 to 255, matching the maximum given to the opacity seek bar.
     */
    public int opacity = 255;
    /**
     * The seek bar stores a percentage: 0.5 starts it at 50, and a stored 75 becomes 0.75 in the
     * listener, up to the seek bar's maximum of 150, which gives 1.5.
     */
    public float scale = 0.5f;
    public OverlayTask overlayTask;
    /**
     * Keys are matched case-insensitively. Position, scale and opacity keys update a field and its
     * label, and font and color keys fall through unchanged. Any other key returns early, and
     * every matched key ends by re-rendering the current text.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                                      String s) {
                    TextView txt;
                    String txtToShow;
                    if (s.equalsIgnoreCase("PositionFromTop")) {
                        positionFromTop = sharedPreferences.getInt(s, positionFromTop);
                        txt = (TextView) findViewById(R.id.top_label);
                        txtToShow = getString(R.string.from_top, positionFromTop);
                        txt.setText(txtToShow);
                    } else if (s.equalsIgnoreCase("PositionFromLeft")) {
                        positionFromLeft = sharedPreferences.getInt(s, positionFromLeft);
                        txt = (TextView) findViewById(R.id.left_label);
                        txtToShow = getString(R.string.from_left, positionFromLeft);
                        txt.setText(txtToShow);
                    } else if (s.equalsIgnoreCase("watermarkScale")) {
                        // A missing key gives the default 20, which becomes a scale of 0.2.
                        scale = sharedPreferences.getInt(s, 20) / 100f;
                        txt = (TextView) findViewById(R.id.scale_label);
                        txtToShow = getString(R.string.scale_factor, scale);
                        txt.setText(txtToShow);
                    } else if (s.equalsIgnoreCase("watermarkOpacity")) {
                        opacity = sharedPreferences.getInt(s, positionFromLeft);
                        txt = (TextView) findViewById(R.id.opacity_label);
                        txtToShow = getString(R.string.opacity_factor, opacity);
                        txt.setText(txtToShow);
                    } else if (!s.equalsIgnoreCase("watermarkFontIndex") &&
                            !s.equalsIgnoreCase("watermarkBackColor") && !s.equalsIgnoreCase("watermarkTextColor")) {
                        return;
                    }
                    // Even a position or opacity change regenerates the text bitmap, not just the
                    // composite.
                    applyWatermark(WatermarkPreviewActivity.this, watermarkText.getText());
                }
            };

    // Renders the watermark text into a bitmap sized to the preview's width
    public static void applyWatermark(WatermarkPreviewActivity activity, CharSequence text) {
        // A null activity fails at once. Empty text makes the method do nothing, so no task
        // starts.
        Objects.requireNonNull(activity);
        if (text.length() > 0) {
            // Index 0 of the result is the holder's measured width.
            int[] measuredView = activity.measureView(R.id.image_holder);
            String[] stringArray = activity.getResources().getStringArray(R.array.arrayFonts);
            // The spinner stores the font index; the name at that index in arrayFonts gets ".ttf"
            // appended, and index 0 is used until a font has been chosen.
            Typeface typefaceFromFile = FontUtils.getTypeface(stringArray[App.preferences.getInt(
                    "watermarkFontIndex", 0) ] + ".ttf", activity);
            TextBitmapTask.Params params = new TextBitmapTask.Params();
            params.text = text;
            // Scales the measured width by densityDpi over 160, so a 360 width at 480 dpi gives
            // 360 × 3 = 1080.
            params.width = (int) (measuredView[0] * (activity.getResources().getDisplayMetrics().densityDpi /
                    (float) DisplayMetrics.DENSITY_DEFAULT));
            // The text size is fixed at 210 whatever the computed width.
            params.textSize = 210;
            params.typeface = typefaceFromFile;
            params.textColor = App.preferences.getInt("watermarkTextColor", Color.RED);
            params.backgroundColor = App.preferences.getInt("watermarkBackColor",
                    Color.BLACK);
            TextBitmapTask textTask = new TextBitmapTask(params, null);
            // The callback is assigned before execute so it is in place before the background work
            // can finish.
            textTask.callback = new WatermarkTextReceiver(activity);
            textTask.execute((Void[]) null);
        }
    }

    @Override
    public void onClick(View view) {
        // The label and the swatch for a color open the same picker; the dialog id tells
        // onColorSelected which preference to write.
        int id = view.getId();
        if (id == R.id.txtBackColor || id == R.id.imgBackColor) {
            int[] presets = ColorPickerDialog.MATERIAL_COLORS;
            int color = App.preferences.getInt("watermarkBackColor", Color.BLACK);
            DialogFragment dialog = new ColorPickerDialog();
            Bundle args = new Bundle();
            // Id 1002 routes the chosen color back to the background-color branch of
            // onColorSelected.
            args.putInt("id", 1002);
            args.putInt("dialogType", ColorPickerDialog.TYPE_PRESETS);
            args.putInt("color", color);
            args.putIntArray("presets", presets);
            // Alpha is enabled, so the chosen color may be partly transparent.
            args.putBoolean("alpha", true);
            args.putBoolean("allowCustom", true);
            args.putBoolean("allowPresets", true);
            args.putInt("dialogTitle", R.string.cpv_default_title);
            args.putBoolean("showColorShades", true);
            args.putInt("colorShape", ColorShape.CIRCLE);
            dialog.setArguments(args);
            dialog.show(getFragmentManager(), "color-picker-dialog");
        } else if (id == R.id.txtTextColor || id == R.id.imgTextColor) {
            int[] presets = ColorPickerDialog.MATERIAL_COLORS;
            int color = App.preferences.getInt("watermarkTextColor", Color.RED);
            DialogFragment dialog = new ColorPickerDialog();
            Bundle args = new Bundle();
            // Id 1001 routes the chosen color back to the text-color branch of onColorSelected.
            args.putInt("id", 1001);
            args.putInt("dialogType", ColorPickerDialog.TYPE_PRESETS);
            args.putInt("color", color);
            args.putIntArray("presets", presets);
            args.putBoolean("alpha", true);
            args.putBoolean("allowCustom", true);
            args.putBoolean("allowPresets", true);
            args.putInt("dialogTitle", R.string.cpv_default_title);
            args.putBoolean("showColorShades", true);
            args.putInt("colorShape", ColorShape.CIRCLE);
            dialog.setArguments(args);
            dialog.show(getFragmentManager(), "color-picker-dialog");
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.watermark_preview);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Watermark Setting");
        getDelegate().setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Creates Pictures/watermark when it is absent; the result of mkdir is not checked.
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "watermark");
        if (!file.exists()) {
            file.mkdir();
        }
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).getPath());
        sb.append("/watermark/");
        StringBuilder sb2 = new StringBuilder();
        // The file is named after the current time in milliseconds, so each activity start gets a
        // fresh name.
        sb2.append(System.currentTimeMillis());
        sb2.append(".png");
        File file2 = new File(sb.toString(), sb2.toString());
        // Converting to a file Uri and back with getPath yields the plain filesystem path that
        // FileOutputStream later opens.
        this.outputPath = Uri.fromFile(file2).getPath();
        this.imageUri = (Uri) getIntent().getParcelableExtra("extraUri");
        Uri uri = this.imageUri;
        if (uri != null) {
            // If the image cannot be read, the user is told, sourceBitmap stays null and the
            // background load below is skipped.
            try {
                // Decodes the full image on the calling thread. Here it serves only as the gate
                // for the background load and the source of the width and height passed to
                // BitmapLoadTask.
                this.sourceBitmap = MediaStore.Images.Media.getBitmap(getContentResolver()
                        , uri);
            } catch (Exception e) {
                Toast.makeText(this, "Image could not be loaded.", Toast.LENGTH_SHORT).show();
            }
        }
        this.watermarkText = (EditText) findViewById(R.id.txtWatermarkText);
        this.imageHolder = (ImageView) findViewById(R.id.image_holder);
        findViewById(R.id.convert_text_to_bmp).setOnClickListener(new View
                .OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = watermarkText.getText().toString();
                // toString never returns null, so only the empty check matters.
                if (text != null && !text.equals("")) {
                    applyWatermark(WatermarkPreviewActivity.this, text);
                }
            }
        });
        findViewById(R.id.viewFont).setOnClickListener(this);
        this.fontSpinner = (Spinner) findViewById(R.id.spinnerFont);
        final String[] stringArray = getResources().getStringArray(R.array.arrayFonts);
        // Both overrides draw each font name in its own typeface, so the spinner previews every
        // font.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, stringArray) {
            @Override
            public View getDropDownView(int i, View view, ViewGroup viewGroup) {
                // The font file is looked up again each time a row is drawn, through
                // FontUtils.getTypeface.
                TextView textView = (TextView) super.getView(i, view, viewGroup);
                StringBuilder sb = new StringBuilder();
                sb.append(stringArray[i]);
                sb.append(".ttf");
                textView.setTypeface(FontUtils.getTypeface(sb.toString(), WatermarkPreviewActivity.this));
                textView.setTextColor(Color.GRAY);
                textView.setTextSize(25.0f);
                return textView;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                TextView textView = (TextView) super.getView(i, view, viewGroup);
                StringBuilder sb = new StringBuilder();
                sb.append(stringArray[i]);
                sb.append(".ttf");
                textView.setTypeface(FontUtils.getTypeface(sb.toString(), WatermarkPreviewActivity.this));
                textView.setTextColor(Color.GRAY);
                textView.setTextSize(25.0f);
                return textView;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.fontSpinner.setAdapter(adapter);
        this.fontSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                // commit writes synchronously, and the watermarkFontIndex key makes the preference
                // listener re-render the text in the new font.
                App.preferences.edit().putInt("watermarkFontIndex", i).commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        this.textColorView = (ImageView) findViewById(R.id.imgTextColor);
        this.textColorView.setOnClickListener(this);
        // The swatches start from the stored colors, using the same defaults as applyWatermark.
        ColorHelper.applyColor(this.textColorView, App.preferences.getInt(
                "watermarkTextColor", Color.RED));
        this.backColorView = (ImageView) findViewById(R.id.imgBackColor);
        this.backColorView.setOnClickListener(this);
        ColorHelper.applyColor(this.backColorView, App.preferences.getInt(
                "watermarkBackColor", Color.BLACK));
        ((TextView) findViewById(R.id.txtBackColor)).setOnClickListener(this);
        ((TextView) findViewById(R.id.txtTextColor)).setOnClickListener(this);
        // The holder's measured width and height become the maxima of the left and top seek bars;
        // updatePreview later replaces them with the base bitmap's dimensions.
        int i = measureView(R.id.image_holder)[0];
        int i2 = measureView(R.id.image_holder)[1];
        ((CustomSeekBar) findViewById(R.id.left_seek)).setup("PositionFromLeft"
                , this.positionFromLeft, i, 1);
        ((CustomSeekBar) findViewById(R.id.top_seek)).setup("PositionFromTop",
                this.positionFromTop, i2, 1);
        ((CustomSeekBar) findViewById(R.id.scale_size)).setup("watermarkScale",
                (int) (this.scale * 100.0f), 150, 1);
        ((CustomSeekBar) findViewById(R.id.opacity_seek)).setup("watermarkOpacity",
                this.opacity, 255, 1);
        ((TextView) findViewById(R.id.left_label)).setText(
                getString(R.string.from_left, this.positionFromLeft));
        ((TextView) findViewById(R.id.top_label)).setText(
                getString(R.string.from_top, this.positionFromTop));
        ((TextView) findViewById(R.id.scale_label)).setText(
                getString(R.string.scale_factor, this.scale));
        ((TextView) findViewById(R.id.opacity_label)).setText(
                getString(R.string.opacity_factor, this.opacity));
        measureView(R.id.image_holder);
        Uri uri2 = this.imageUri;
        if (this.sourceBitmap != null) {
            BitmapLoadTask loadTask = new BitmapLoadTask();
            loadTask.resolver = getContentResolver();
            loadTask.uri = uri2;
            // Passes a sample size of 2 together with the full-size dimensions taken from
            // sourceBitmap.
            loadTask.sampleSize = 2;
            loadTask.width = this.sourceBitmap.getWidth();
            loadTask.height = this.sourceBitmap.getHeight();
            loadTask.callback = new BitmapLoadTask.Callback() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    baseBitmap = bitmap;
                    // If no overlay exists yet, updatePreview just shows the base image.
                    updatePreview();
                }
            };
            loadTask.execute((Void[]) null);
        }
        // The listener is removed before it is added so it is never registered twice.
        // SharedPreferences keeps listeners only weakly, which is why the listener is held in a
        // field.
        App.preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        App.preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    /**
     * Needs both bitmaps to start a composite; otherwise it shows whichever single bitmap exists.
     */
    public void updatePreview() {
        if (this.baseBitmap != null) {
            if (this.overlayBitmap != null) {
                int width = this.baseBitmap.getWidth();
                int height = this.baseBitmap.getHeight();
                ((CustomSeekBar) findViewById(R.id.left_seek)).setup("PositionFromLeft", this
                        .positionFromLeft, width, 1);
                ((CustomSeekBar) findViewById(R.id.top_seek)).setup("PositionFromTop",
                        this.positionFromTop, height, 1);
                // Re-registers the listener in the same remove-then-add way as onCreate.
                App.preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
                App.preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
                // Cancel a still-running overlay before starting a new one
                if (this.overlayTask != null && this.overlayTask.getStatus() == AsyncTask.Status.RUNNING) {
                    this.overlayTask.cancel(true);
                }
                OverlayTask newTask = new OverlayTask();
                this.overlayTask = newTask;
                newTask.baseBitmap = this.baseBitmap;
                newTask.overlayBitmap = this.overlayBitmap;
                newTask.callback = new OverlayTask.Callback() {
                    @Override
                    public void createImageWithOverlay(Bitmap bitmap) {
                        // The callback stores and shows the composite, then clears overlayTask so
                        // the next call does not inspect a finished task.
                        WatermarkPreviewActivity.this.resultBitmap = bitmap;
                        WatermarkPreviewActivity.this.imageHolder.setImageBitmap(bitmap);
                        WatermarkPreviewActivity.this.overlayTask = null;
                    }
                };
                newTask.scale = this.scale;
                newTask.top = this.positionFromTop;
                newTask.left = this.positionFromLeft;
                newTask.opacity = this.opacity;
                newTask.execute((Void[]) null);
                return;
            }
        }
        // Fallback cases: with only a base, it is shown; with only an overlay, a toast asks for a
        // base and the overlay is shown alone; with neither, nothing changes.
        if (this.baseBitmap != null) {
            this.imageHolder.setImageBitmap(this.baseBitmap);
        }
        if (this.overlayBitmap != null) {
            Toast.makeText(this, "Base Image required first!",
                    Toast.LENGTH_SHORT).show();
            this.imageHolder.setImageBitmap(this.overlayBitmap);
        }
    }

    @Override
    public void onDialogDismissed(int id) {
    }

    @Override
    public void onColorSelected(int id, int i) {
        // These ids match those put in the dialog arguments in onClick.
        if (id == 1001) {
            // Committing fires preferenceListener, which re-renders the watermark in the new
            // color.
            App.preferences.edit().putInt("watermarkTextColor", i).commit();
            ColorHelper.applyColor(this.textColorView, App.preferences.getInt("watermarkTextColor", Color.RED));
        } else if (id == 1002) {
            App.preferences.edit().putInt("watermarkBackColor", i).commit();
            ColorHelper.applyColor(this.backColorView, App.preferences.getInt("watermarkBackColor", Color.RED));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_crop, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Done saves only once a composite exists; otherwise it does nothing, and the superclass
        // result is returned either way.
        if (menuItem.getItemId() == R.id.done) {
            if (resultBitmap != null) {
                new SaveImageTask().execute(new String[0]);
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Returns the width at index 0 and the height at index 1, looking the view up once for each
     * value.
     */
    public int[] measureView(int id) {
        return new int[]{findViewById(id).getMeasuredWidth(), findViewById(id).getMeasuredHeight()};
    }

    /**
     * Shows a progress dialog on the UI thread, writes resultBitmap to outputPath in the
     * background, then reports the outcome with a toast.
     */
    public class SaveImageTask extends AsyncTask<String, Integer, String> {
        public ProgressDialog progressDialog;

        SaveImageTask() {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(WatermarkPreviewActivity.this,
                    "Please wait", "Saving image...");
        }

        @Override
        public String doInBackground(String... params) {
            // Try-with-resources closes the stream on every path. A null result means failure and
            // an empty string means success.
            try (FileOutputStream fileOutputStream = new FileOutputStream(outputPath)) {
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                if (!WatermarkPreviewActivity.this.resultBitmap.compress(Bitmap.CompressFormat.PNG,
                        100, fileOutputStream)) {
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            return "";
        }

        @Override
        public void onPostExecute(String result) {
            // The dialog is dismissed before the toast, whether the save succeeded or not.
            progressDialog.dismiss();
            Toast.makeText(WatermarkPreviewActivity.this, result != null
                    ? "Image saved successfully." : "Image could not be saved.",
                    Toast.LENGTH_LONG).show();
        }
    }
}
