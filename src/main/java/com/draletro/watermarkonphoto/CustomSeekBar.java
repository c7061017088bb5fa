package com.draletro.watermarkonphoto;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A SeekBar bound to an int setting: a move by the user commits its value to App.preferences
 * under the key given to setup.
 */
public class CustomSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {
    public String key;
    /**
     * The setting's value per unit of progress.
     */
    public int step = 1;

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnSeekBarChangeListener(this);
    }

    /**
     * Binds the bar to key, with the range 0 to max and the position value. Nothing is stored.
     */
    public void setup(String key, int value, int max, int step) {
        this.key = key;
        this.step = step;
        setMax(max / step);
        setProgress(value / step);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            App.preferences.edit().putInt(key, progress * step).commit();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
