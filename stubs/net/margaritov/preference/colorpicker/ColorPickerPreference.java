/*
 * Small replacement for the colour picker preference library (not served by a registry), written
 * from its callers: showDialog lets the person pick one of a set of colours and stores it as an int.
 */
package net.margaritov.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.util.AttributeSet;

public class ColorPickerPreference extends Preference {

    private static final String[] NAMES = {"White", "Black", "Gray", "Red", "Green", "Yellow", "Blue",
            "Magenta", "Cyan"};
    private static final int[] COLORS = {Color.WHITE, Color.BLACK, Color.GRAY, Color.RED, Color.GREEN,
            Color.YELLOW, Color.BLUE, Color.MAGENTA, Color.CYAN};

    private int value = Color.BLACK;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return Color.parseColor(a.getString(index));
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        value = restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue;
        persistInt(value);
    }

    /**
     * Offers only the nine fixed colours in NAMES, unlike the library's picker dialog, which lets
     * any colour be chosen.
     */
    public void showDialog(Bundle state) {
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setItems(NAMES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callChangeListener(COLORS[which])) {
                            value = COLORS[which];
                            persistInt(value);
                        }
                    }
                })
                .show();
    }
}
