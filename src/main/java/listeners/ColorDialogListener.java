package listeners;

import com.jrummyapps.android.colorpicker.ColorPickerDialogListener;

/**
 * Receives the colour picker dialog's results: onColorSelected(int id, int color) and
 * onDialogDismissed(int id). The dialog finds an activity that implements it as its listener.
 */
public interface ColorDialogListener extends ColorPickerDialogListener {
}
