/*
 * Drives the chart screen under Robolectric with a made-up 100-point series and checks what its
 * chart view paints on a RecordingCanvas: the segment count, colour, stroke width and day labels.
 * It also checks that the options dialog saves the line width and font size to the "MainActivity"
 * preferences and that the next draw uses them.
 */
package com.solvono.distquakenoads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ChartTest {

    private static ChartActivity start() {
        // Values cycle from 0 to 6, so the series rises and falls; the first 40 dates share one
        // day and the other 60 share another, giving exactly one day change.
        int[] enabled = new int[100];
        String[] dates = new String[100];
        for (int t = 0; t < 100; t++) {
            enabled[t] = t % 7;
            dates[t] = t < 40 ? "02/03" : "01/03";
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChartActivity.class)
                .putExtra("com.solvono.distquakenoads.enabled_vector", enabled)
                .putExtra("com.solvono.distquakenoads.date_vector", dates);
        return Robolectric.buildActivity(ChartActivity.class, intent).setup().get();
    }

    private static RecordingCanvas draw(ChartActivity activity) {
        RecordingCanvas canvas = new RecordingCanvas();
        ((LinearLayout) activity.findViewById(R.id.chart)).getChildAt(0).draw(canvas);
        return canvas;
    }

    @Test
    public void chartDrawsEnabledSeriesWithDayLabels() {
        RecordingCanvas canvas = draw(start());
        // 100 points joined pairwise give 99 segments.
        assertEquals(99, canvas.lines.size());
        for (int i = 0; i < 99; i++) {
            assertEquals(Color.rgb(46, 136, 22), (int) canvas.lineColors.get(i));
            // Element 4 of each recorded line holds its stroke width; 2 is the width used before
            // any option is stored.
            assertEquals(2f, canvas.lines.get(i)[4], 0f);
        }
        // the date changes at index 40, so labels fall on indexes 87 (x = 153) and 39 (x = 201)
        assertEquals(Arrays.asList("01/03", "02/03"), canvas.texts);
    }

    @Test
    public void optionsDialogStoresAndAppliesLineWidthAndFontSize() {
        ChartActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menu_options);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.spinner1)).setSelection(3);
        ((Spinner) dialog.findViewById(R.id.spinner2)).setSelection(12);
        // Spinner selection callbacks run on the main looper, so idling here lets both selections
        // register before the button is clicked.
        ShadowLooper.idleMainLooper();
        // The values are saved through the negative button.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        Context app = RuntimeEnvironment.getApplication();
        // Spinner position 3 is expected to store width 4, and position 12 a font size of 34.
        assertEquals(4, app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getInt("line_width", 0));
        assertEquals(34, app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getInt("font_size", 0));
        RecordingCanvas canvas = draw(activity);
        assertEquals(4f, canvas.lines.get(0)[4], 0f);
        assertEquals(34f, canvas.textSizes.get(0), 0f);
    }
}
