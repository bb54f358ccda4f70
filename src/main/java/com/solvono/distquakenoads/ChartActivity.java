/*
 * Plots an integer series from the launching intent as a filled line chart with date labels, using
 * AChartEngine. onCreate reads line width and font size from the preferences file named after
 * MainActivity, and onResume then calls setupChart, which reads those two fields, so that order
 * matters. onResume fills the single series and the x labels once and adds the resulting view to
 * the chart layout. The options menu opens a dialog whose spinners write new values to the fields
 * and preferences right away, while its save button copies the fields into the renderers and
 * repaints the view.
 */
package com.solvono.distquakenoads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Chart activity
 */
public class ChartActivity extends AppCompatActivity {

    /**
     * Stays null until onResume has both data vectors and builds the view; the dialog's save
     * button checks it before repainting.
     */
    private GraphicalView chartView;
    /**
     * The one series in dataSet; a point for array index t sits at x = 240 - t.
     */
    private XYSeries series;
    /**
     * dataSet and chartStyle are handed together to ChartFactory, so the renderer added to
     * chartStyle pairs with the series added here, in the same order.
     */
    private XYMultipleSeriesDataset dataSet = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer chartStyle = new XYMultipleSeriesRenderer();
    /**
     * Loaded in onCreate (default 2) and changed by the dialog's line-width spinner to a value
     * from 1 to 4.
     */
    private int lineWidth;
    /**
     * Loaded in onCreate (default 18) and changed by the dialog's font spinner to an even value
     * from 10 to 34; it also scales the left margin.
     */
    private int fontSize;
    /**
     * Kept as a field so the dialog's save button can change the line width on the same renderer
     * the chart view draws with.
     */
    private XYSeriesRenderer seriesStyle;

    /**
     * Setup chart style
     */
    private void setupChart() {
        // Reads lineWidth and fontSize, so it must run after onCreate has loaded them; onResume
        // calls it only while chartView is still null.
        series = new XYSeries(getString(R.string.chart_enabled));
        dataSet.addSeries(series);
        seriesStyle = new XYSeriesRenderer();
        seriesStyle.setColor(Color.rgb(46, 136, 22));
        seriesStyle.setFillBelowLine(true);
        seriesStyle.setFillBelowLineColor(Color.rgb(200, 226, 196));
        seriesStyle.setLineWidth((float)lineWidth);
        chartStyle.addSeriesRenderer(seriesStyle);
        chartStyle.setXTitle(getString(R.string.chart_xtitle));
        chartStyle.setYTitle(getString(R.string.chart_ytitle));
        chartStyle.setYLabelsAlign(Paint.Align.LEFT, 0);
        chartStyle.setYLabelsAlign(Paint.Align.RIGHT, 0);
        chartStyle.setXLabelsColor(Color.BLACK);
        chartStyle.setYLabelsColor(0, Color.BLACK);
        // The y axis always starts at zero, whatever the data.
        chartStyle.setYAxisMin(0.0);
        // Panning is off on both axes, so the view always shows the whole series.
        chartStyle.setPanEnabled(false, false);
        chartStyle.setShowLegend(false);
        chartStyle.setAxisTitleTextSize((float)fontSize);
        chartStyle.setLabelsTextSize((float)fontSize);
        chartStyle.setLegendTextSize((float)fontSize);
        chartStyle.setAxesColor(Color.BLACK);
        chartStyle.setLabelsColor(Color.BLACK);
        chartStyle.setApplyBackgroundColor(true);
        chartStyle.setBackgroundColor(Color.rgb(221, 221, 221));
        chartStyle.setMarginsColor(Color.rgb(221, 221, 221));
        chartStyle.setGridColor(Color.rgb(150, 150, 150));
        // Zero automatic x labels leaves only the text labels that onResume adds for dates.
        chartStyle.setXLabels(0);
        chartStyle.setYLabels(10);
        chartStyle.setYLabelsPadding(8f);
        // Margins are top, left, bottom, right; the left one grows with the font so y labels fit,
        // e.g. 70 * 18 / 15 = 84, or 70 * 10 / 15 = 46 after integer division.
        chartStyle.setMargins(new int[] { 70, 70 * fontSize / 15, 70, 70 });
        chartStyle.setShowGrid(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userchart);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.drawable.distquake_app_pro_small);
        toolbar.setTitleTextAppearance(getApplicationContext(), R.style.CodeFont);
        // The same preferences file that the dialog listeners write, so a saved choice is used the
        // next time the activity is created.
        final SharedPreferences prefs = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        lineWidth = prefs.getInt("line_width", 2);
        fontSize = prefs.getInt("font_size", 18);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chart_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only menu_options is handled here; any other item falls through to the superclass.
        if (item.getItemId() == R.id.menu_options) {
            // chart style
            View dialog = LayoutInflater.from(this).inflate(R.layout.graph_dialog, null);
            // spinner1 picks the line width and spinner2 the font size; each listener below maps
            // positions back to values.
            final Spinner lineWidthSpinner = dialog.findViewById(R.id.spinner1);
            final Spinner fontSizeSpinner = dialog.findViewById(R.id.spinner2);
            // Stored widths 1 to 4 map to positions 0 to 3; any other stored value leaves the
            // spinner at its layout default.
            switch (lineWidth) {
                case 1 :
                    lineWidthSpinner.setSelection(0);
                    break;
                case 2 :
                    lineWidthSpinner.setSelection(1);
                    break;
                case 3 :
                    lineWidthSpinner.setSelection(2);
                    break;
                case 4 :
                    lineWidthSpinner.setSelection(3);
                    break;
                default:
                    break;
            }
            lineWidthSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    final SharedPreferences prefs = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Position i stores width i + 1 in both the field and preferences; an unknown
                    // position writes nothing, though apply still runs.
                    switch (i) {
                        case 0:
                            editor.putInt("line_width", 1);
                            lineWidth = 1;
                            break;
                        case 1:
                            editor.putInt("line_width", 2);
                            lineWidth = 2;
                            break;
                        case 2:
                            editor.putInt("line_width", 3);
                            lineWidth = 3;
                            break;
                        case 3:
                            editor.putInt("line_width", 4);
                            lineWidth = 4;
                            break;
                        default:
                            break;
                    }
                    // The field already holds the new width, so the chart does not wait on this
                    // background write; it changes only when save is pressed.
                    editor.apply();
                }
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {}
            });
            // Sizes 10 to 34 in steps of 2 map to position (size - 10) / 2, e.g. 18 goes to 4; odd
            // or out-of-range sizes leave the selection unchanged.
            switch (fontSize) {
                case 10 :
                    fontSizeSpinner.setSelection(0);
                    break;
                case 12 :
                    fontSizeSpinner.setSelection(1);
                    break;
                case 14 :
                    fontSizeSpinner.setSelection(2);
                    break;
                case 16 :
                    fontSizeSpinner.setSelection(3);
                    break;
                case 18 :
                    fontSizeSpinner.setSelection(4);
                    break;
                case 20 :
                    fontSizeSpinner.setSelection(5);
                    break;
                case 22 :
                    fontSizeSpinner.setSelection(6);
                    break;
                case 24 :
                    fontSizeSpinner.setSelection(7);
                    break;
                case 26 :
                    fontSizeSpinner.setSelection(8);
                    break;
                case 28 :
                    fontSizeSpinner.setSelection(9);
                    break;
                case 30 :
                    fontSizeSpinner.setSelection(10);
                    break;
                case 32 :
                    fontSizeSpinner.setSelection(11);
                    break;
                case 34 :
                    fontSizeSpinner.setSelection(12);
                    break;
                default:
                    break;
            }
            fontSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    final SharedPreferences prefs = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Inverse of the mapping above: position i gives size 10 + 2 * i, e.g.
                    // position 5 gives 20.
                    switch (i) {
                        case 0:
                            editor.putInt("font_size", 10);
                            fontSize = 10;
                            break;
                        case 1:
                            editor.putInt("font_size", 12);
                            fontSize = 12;
                            break;
                        case 2:
                            editor.putInt("font_size", 14);
                            fontSize = 14;
                            break;
                        case 3:
                            editor.putInt("font_size", 16);
                            fontSize = 16;
                            break;
                        case 4:
                            editor.putInt("font_size", 18);
                            fontSize = 18;
                            break;
                        case 5:
                            editor.putInt("font_size", 20);
                            fontSize = 20;
                            break;
                        case 6:
                            editor.putInt("font_size", 22);
                            fontSize = 22;
                            break;
                        case 7:
                            editor.putInt("font_size", 24);
                            fontSize = 24;
                            break;
                        case 8:
                            editor.putInt("font_size", 26);
                            fontSize = 26;
                            break;
                        case 9:
                            editor.putInt("font_size", 28);
                            fontSize = 28;
                            break;
                        case 10:
                            editor.putInt("font_size", 30);
                            fontSize = 30;
                            break;
                        case 11:
                            editor.putInt("font_size", 32);
                            fontSize = 32;
                            break;
                        case 12:
                            editor.putInt("font_size", 34);
                            fontSize = 34;
                            break;
                        default:
                            break;
                    }
                    editor.apply();
                }
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {}
            });
            // Cancelling keeps whatever the spinners already wrote to the fields and preferences,
            // but the renderers keep their old values until save is pressed.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setNegativeButton(getString(R.string.profile_save), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Changes the renderer objects the existing view already holds; the margin
                    // uses the same formula as setupChart.
                    seriesStyle.setLineWidth((float) lineWidth);
                    chartStyle.setAxisTitleTextSize((float) fontSize);
                    chartStyle.setLabelsTextSize((float) fontSize);
                    chartStyle.setLegendTextSize((float) fontSize);
                    chartStyle.setMargins(new int[] { 70, 70 * fontSize / 15, 70, 70 });
                    // Null when onResume found no data vectors, so there is no view to repaint.
                    if (chartView != null) {
                        chartView.repaint();
                    }
                }
            });
            final AlertDialog alert = builder.create();
            alert.setView(dialog, 0, 0, 0, 0);
            alert.setInverseBackgroundForced(true);
            alert.show();
            // Returning true marks the item as handled.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The container that the chart view is added to the first time it is built.
        LinearLayout layout = findViewById(R.id.chart);
        // Setup and data loading happen once; later resumes only call repaint() on the existing view. If
        // a vector was missing, chartView is still null, so this branch runs again on the next
        // resume.
        if (chartView == null) {
            setupChart();
            int[] enabledVector = null;
            String[] dateVector = null;
            // Both arrays come from intent extras; with no extras both stay null and no chart is
            // built.
            Bundle params = getIntent().getExtras();
            if (params != null) {
                enabledVector = params.getIntArray("com.solvono.distquakenoads.enabled_vector");
                dateVector = params.getStringArray("com.solvono.distquakenoads.date_vector");
            }
            // dateVector must be at least as long as enabledVector, since both loops index it with
            // enabledVector's indices.
            if ((enabledVector != null) && (dateVector != null)) {
                // date tick offset
                int lenIntDate = enabledVector.length;
                boolean exists = false;
                int offset = 0;
                // Scans down from the last index and stops changing offset at the highest t whose
                // date differs from the one at t - 1; if no date changes, offset stays 0.
                for (int t = lenIntDate - 1; t >= 1; t--) {
                    if (dateVector[t].equalsIgnoreCase(dateVector[t - 1]))
                        continue;
                    if (!exists) {
                        offset = 240 - t;
                        exists = true;
                    }
                }
                // chart data points
                for (int t = enabledVector.length - 1; t >= 0; t--) {
                    series.add((double) (240 - t), enabledVector[t]);
                    // Since x = 240 - t and offset = 240 - t0, the test is (t0 - t - 1) % 48 == 0,
                    // so labels land on index t0 - 1, the last entry of the earlier date, and
                    // every 48 indices from it; e.g. t0 = 100 labels t = 99 at x = 141 and t = 51
                    // at x = 189.
                    if (((240 - t - offset - 1) % 48) == 0) {
                        chartStyle.addXTextLabel((double) (240 - t), dateVector[t]);
                    }
                }
                // view on screen
                chartView = ChartFactory.getLineChartView(this, dataSet, chartStyle);
                // Matches the renderer's background so the view and the chart area share one
                // color.
                chartView.setBackgroundColor(Color.rgb(221, 221, 221));
                layout.addView(chartView);
            }
        } else {
            // Later resumes reuse the existing series and renderers and just redraw.
            chartView.repaint();
        }
    }

}
