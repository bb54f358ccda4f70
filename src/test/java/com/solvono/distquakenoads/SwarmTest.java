/*
 * Robolectric tests for SwarmActivity, started from an intent carrying three parallel value
 * vectors and their date strings. Each test draws the first child of a chart container onto a
 * RecordingCanvas and checks the recorded lines and colours. The second test changes line width
 * and font size through the graphics dialog and checks that both are stored in the MainActivity
 * preferences and used in the next drawing.
 */
package com.solvono.distquakenoads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SwarmTest {

    private static SwarmActivity start() {
        // Three points per vector; the last date, 12:30, is what the status line shows as the
        // update time.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SwarmActivity.class)
                .putExtra("com.solvono.distquakenoads.meantime_vector", new double[] { 2, 3, 4 })
                .putExtra("com.solvono.distquakenoads.meanmagnitude_vector", new double[] { 1.5, 2, 2.5 })
                .putExtra("com.solvono.distquakenoads.maxmagnitude_vector", new double[] { 3, 4, 5 })
                .putExtra("com.solvono.distquakenoads.date_vector",
                        new String[] { "2024-03-01 10:00:00", "2024-03-01 11:00:00", "2024-03-01 12:30:00" });
        return Robolectric.buildActivity(SwarmActivity.class, intent).setup().get();
    }

    private static RecordingCanvas draw(SwarmActivity activity, int container) {
        RecordingCanvas canvas = new RecordingCanvas();
        ((LinearLayout) activity.findViewById(container)).getChildAt(0).draw(canvas);
        return canvas;
    }

    @Test
    public void threeChartsAreDrawnFromTheVectorsWithLastUpdateTime() {
        SwarmActivity activity = start();
        assertEquals(activity.getString(R.string.swarm_status_text, "12:30"),
                ((TextView) activity.findViewById(R.id.swarm_update_value)).getText().toString());
        int[] containers = { R.id.meanTime, R.id.meanMagnitude, R.id.maxMagnitude };
        int[] colors = { Color.rgb(255, 165, 0), Color.rgb(254, 31, 22), Color.rgb(46, 136, 22) };
        for (int c = 0; c < 3; c++) {
            RecordingCanvas canvas = draw(activity, containers[c]);
            // Three points per chart are expected to give two recorded lines, the first in that
            // chart's own colour.
            assertEquals(2, canvas.lines.size());
            assertEquals(colors[c], (int) canvas.lineColors.get(0));
        }
    }

    @Test
    public void graphicsDialogStoresAndAppliesLineWidthAndFontSize() {
        SwarmActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.graphics);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.line_width_spinner)).setSelection(0);
        ((Spinner) dialog.findViewById(R.id.font_size_spinner)).setSelection(10);
        // Spinner selections are delivered through posted callbacks, so the looper is idled before
        // closing the dialog.
        ShadowLooper.idleMainLooper();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        // Selection 0 stores a line width of 1 and selection 10 a font size of 30.
        assertEquals(1, prefs.getInt("line_width_swarm", 0));
        assertEquals(30, prefs.getInt("font_size_swarm", 0));
        RecordingCanvas canvas = draw(activity, R.id.meanTime);
        // Index 4 of a recorded line holds its stroke width, here the chosen 1.
        assertEquals(1f, canvas.lines.get(0)[4], 0f);
        // the left margin follows the font size: 80 * 30 / 15
        assertEquals(160f, canvas.lines.get(0)[0], 0f);
    }
}
