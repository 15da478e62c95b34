/*
 * Shows ColorPickerDialog2 on a bare activity with 0xff123456 as the starting colour, records
 * every listener call in picked, and clicks the buttons found by id. One test checks that a preset
 * updates the hex text and that OK hands that colour exactly once. The other checks that Cancel
 * after a preset hands nothing. Both confirm the dialog has closed.
 */
package com.mivario.calendarwidget2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerDialog2Test {
    private final List<Integer> picked = new ArrayList<>();

    private ColorPickerDialog2 show() {
        ColorPickerDialog2 dialog = new ColorPickerDialog2(Robolectric.setupActivity(android.app.Activity.class),
                picked::add, 0xff123456);
        dialog.show();
        return dialog;
    }

    @Test
    public void presetThenOkHandsThatColour() {
        ColorPickerDialog2 dialog = show();
        TextView rgb = dialog.findViewById(R.id.rgb_text);
        assertEquals("#123456", rgb.getText().toString());
        dialog.findViewById(R.id.btn_color6).performClick();
        assertEquals("#0000FF", rgb.getText().toString());
        dialog.findViewById(R.id.button1).performClick();
        assertEquals(List.of(0xff0000ff), picked);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancelHandsNothing() {
        ColorPickerDialog2 dialog = show();
        dialog.findViewById(R.id.btn_color5).performClick();
        dialog.findViewById(R.id.button2).performClick();
        assertEquals(List.of(), picked);
        assertFalse(dialog.isShowing());
    }
}
