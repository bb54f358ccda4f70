/*
 * Shows three time charts (AChartEngine) built from parallel arrays passed as intent extras: a
 * date string array and three double arrays under the meantime, meanmagnitude and maxmagnitude
 * keys. onCreate sets up the layout, toolbar and fonts, and loads the line width and font size
 * preferences. onResume then calls initCharts, which reads those two values, so onCreate must run
 * first. On the first resume with complete data it parses each date, fills the three series and
 * attaches the chart views; later resumes only repaint. The options menu opens a dialog whose
 * spinners are preselected from the current line width and font size.
 */
package com.solvono.distquakenoads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// Activity showing three time charts: mean time, mean magnitude and maximum magnitude

public class SwarmActivity extends AppCompatActivity {

    /**
     * One series per chart, created in initCharts. Point i has the parsed date_vector[i] as x and
     * the value at index i of the matching double array as y.
     */
    TimeSeries meanTimeSeries, meanMagnitudeSeries, maxMagnitudeSeries;
    /**
     * Created with the activity so that initCharts can add one series to each dataset; each
     * dataset is passed with its renderer to ChartFactory.
     */
    private XYMultipleSeriesDataset meanTimeData = new XYMultipleSeriesDataset();
    private XYMultipleSeriesDataset meanMagnitudeData = new XYMultipleSeriesDataset();
    private XYMultipleSeriesDataset maxMagnitudeData = new XYMultipleSeriesDataset();
    /**
     * Renderers are configured only in initCharts; their text sizes and left margins are derived
     * from fontSize at that moment.
     */
    XYMultipleSeriesRenderer meanTimeChart = new XYMultipleSeriesRenderer();
    XYMultipleSeriesRenderer meanMagnitudeChart = new XYMultipleSeriesRenderer();
    XYMultipleSeriesRenderer maxMagnitudeChart = new XYMultipleSeriesRenderer();
    /**
     * Series styles for the three charts (orange, red, green), one style per chart; their line
     * width comes from lineWidth when initCharts runs.
     */
    XYSeriesRenderer orangeStyle, redStyle, greenStyle;
    /**
     * The chart views stay null until a resume finds all four extras; onResume uses null here to
     * decide whether to build charts or only repaint.
     */
    GraphicalView meanTimeView;
    GraphicalView meanMagnitudeView;
    GraphicalView maxMagnitudeView;
    /**
     * Loaded from SharedPreferences in onCreate (defaults 2 and 22); read by initCharts and to
     * preselect the spinners in the graphics dialog.
     */
    int lineWidth, fontSize;

    @Override
    protected void onResume() {

        // The casts below expect each chart layout's background to be a LayerDrawable whose layer
        // at index 1 is a GradientDrawable; any other background type throws ClassCastException.
        super.onResume();                                                               // Do not forget the superclass
        ((GradientDrawable)((LayerDrawable)((LinearLayout)
                findViewById(R.id.meanTimeLayout)).getBackground()).getDrawable(1)).
                setColor(Color.rgb(255,255,255));                                       // Set background of layouts to white
        ((GradientDrawable)((LayerDrawable)((LinearLayout)
                findViewById(R.id.meanMagnitudeLayout)).getBackground()).getDrawable(1)).
                setColor(Color.rgb(255,255,255));
        ((GradientDrawable)((LayerDrawable)((LinearLayout)
                findViewById(R.id.maxMagnitudeLayout)).getBackground()).getDrawable(1)).
                setColor(Color.rgb(255,255,255));
        // Empty containers in the layout that receive the chart views created below.
        LinearLayout mean_time = (LinearLayout) this.findViewById(R.id.meanTime);       // Initialize linearlayouts to host charts
        LinearLayout mean_magnitude = (LinearLayout) this.findViewById(R.id.meanMagnitude);
        LinearLayout max_magnitude = (LinearLayout) this.findViewById(R.id.maxMagnitude);

        // The three views are assigned together in one block below, so they are either all null or
        // all set; the else branch relies on this to repaint all three.
        if(meanTimeView == null && meanMagnitudeView==null && maxMagnitudeView ==null) {
                                                                                        // If views are null, this is the first instance of this activity
            this.initCharts();                                                          // Init charts
            // The extras are read only on the path that builds the charts; later resumes reuse the
            // series already filled.
            Bundle extras = this.getIntent().getExtras();                               // Get data passed with the intent
            double[] mean_time_vector = extras.getDoubleArray("com.solvono.distquakenoads.meantime_vector");
            double[] mean_magnitude_vector = extras.getDoubleArray("com.solvono.distquakenoads.meanmagnitude_vector");
            double[] max_magnitude_vector = extras.getDoubleArray("com.solvono.distquakenoads.maxmagnitude_vector");
            String[] date_vector = extras.getStringArray("com.solvono.distquakenoads.date_vector");
            // All four arrays must be present, or the series stay empty and no chart views are
            // made. date_vector drives the loop, so each double array must be at least as long as
            // it.
            if (mean_time_vector != null && mean_magnitude_vector != null && max_magnitude_vector!=null && date_vector!=null) {

                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                // A date that fails to parse is logged and its index skipped in all three series
                // at once, so the series stay aligned; e.g. if entry 2 of 5 is bad, each series
                // gets 4 points.
                for (int i = 0; i < date_vector.length; i++) {
                    try {
                        Date appo = formatter.parse(date_vector[i]);                    // Update time series with the passed data
                        meanTimeSeries.add(appo, mean_time_vector[i]);
                        meanMagnitudeSeries.add(appo, mean_magnitude_vector[i]);
                        maxMagnitudeSeries.add(appo, max_magnitude_vector[i]);
                    } catch (ParseException e) {
                        Log.d("EQN", e.getMessage());
                    }
                }
                // The status text uses the last date in date_vector, reformatted to hours and
                // minutes and inserted into the swarm_status_text format string.
                TextView swarm_update_value = (TextView) this.findViewById(R.id.swarm_update_value);
                                                                                        // Set text for "update status" value
                Date appo = null;
                try {
                    appo = formatter.parse(date_vector[date_vector.length - 1]);
                } catch (ParseException e) {
                    Log.d("EQN", e.getMessage());
                }
                // If the last date does not parse, the status text keeps the value set in the
                // layout.
                if (appo != null) {
                    SimpleDateFormat formatter2 = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    swarm_update_value.setText(String.format(getString(R.string.swarm_status_text), formatter2.format(appo)));
                }

                // Views are created only after the series are filled; the three charts share the
                // same day/month hour:minute label pattern on the time axis.
                meanTimeView = ChartFactory.getTimeChartView(this, meanTimeData, meanTimeChart, "dd/MM HH:mm");
                                                                                        // Create charts and assign to linearlayouts
                meanTimeView.setBackgroundColor(Color.rgb(255, 255, 255));
                meanMagnitudeView = ChartFactory.getTimeChartView(this, meanMagnitudeData, meanMagnitudeChart, "dd/MM HH:mm");
                meanMagnitudeView.setBackgroundColor(Color.rgb(255, 255, 255));
                maxMagnitudeView = ChartFactory.getTimeChartView(this, maxMagnitudeData, maxMagnitudeChart, "dd/MM HH:mm");
                maxMagnitudeView.setBackgroundColor(Color.rgb(255, 255, 255));

                // Adding the views here makes the charts visible; they are added only once, since
                // later resumes take the repaint branch.
                mean_time.addView(meanTimeView);
                mean_magnitude.addView(meanMagnitudeView);
                max_magnitude.addView(maxMagnitudeView);
            }
        }
        else {                                                                          // If this is not the first instance of this activity
                                                                                        // reuse the existing charts
            meanTimeView.repaint();
            // Repainting makes the existing charts draw again without rebuilding their data.
            meanMagnitudeView.repaint();
            maxMagnitudeView.repaint();
        }


    }

    /**
     * Sets up everything that does not depend on the intent data; onResume runs after this and
     * reads the preferences loaded at the end.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);                                             // Always!
        // The layout must be set before any findViewById call here or in onResume.
        setContentView(R.layout.swarm);
        Toolbar my_toolbar = (Toolbar) this.findViewById(R.id.my_toolbar);              // Use my toolbar instead of default one
        this.setSupportActionBar(my_toolbar);
        my_toolbar.setLogo(R.drawable.notaquake_micro);
        my_toolbar.setTitleTextAppearance(this.getApplicationContext(), R.style.ToolbarTitle);
        // The Roboto Light asset is applied to the status value and the three chart titles.
        Typeface roboto_light = Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Light.ttf");
        ((TextView)findViewById(R.id.swarm_update_value)).setTypeface(roboto_light);
        ((TextView)findViewById(R.id.mean_time_title)).setTypeface(roboto_light);
        ((TextView)findViewById(R.id.mean_magnitude_title)).setTypeface(roboto_light);
        ((TextView)findViewById(R.id.max_magnitude_title)).setTypeface(roboto_light);

        // Restore app preferences
        SharedPreferences setting = this.getSharedPreferences(MainActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
        // The preferences file is named after MainActivity's simple class name, so these swarm
        // keys share that file with the main activity's settings.
        lineWidth = setting.getInt("line_width_swarm", 2);
        fontSize = setting.getInt("font_size_swarm", 22);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The specials menu provides the graphics item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_specials, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The graphics item opens a dialog with spinners for line width and font size; any other
        // item goes to the superclass.
        if(id == R.id.graphics){
                                                                                        // Preselect spinners according to current settings
            View messageView = LayoutInflater.from(this).
                    inflate(R.layout.graphics, null);
            Spinner line_width = (Spinner) messageView.findViewById(R.id.line_width_spinner);
            Spinner font_size = (Spinner) messageView.findViewById(R.id.font_size_spinner);
            // Line widths 1 to 4 map to spinner positions 0 to 3 (position = width - 1). Any other
            // value leaves the spinner at its default position.
            switch(lineWidth){
                case 1:
                    line_width.setSelection(0);
                    break;
                case 2:
                    line_width.setSelection(1);
                    break;
                case 3:
                    line_width.setSelection(2);
                    break;
                case 4:
                    line_width.setSelection(3);
                    break;
            }
            // The listener is attached after the preselection and given this activity as its
            // context.
            line_width.setOnItemSelectedListener(new LineWidthListener(this));

            // Font sizes 10 to 34 in steps of 2 map to position (size - 10) / 2; e.g. the default
            // 22 gives position 6. Odd or out-of-range sizes leave the default position.
            switch(fontSize){
                case 10:
                    font_size.setSelection(0);
                    break;
                case 12:
                    font_size.setSelection(1);
                    break;
                case 14:
                    font_size.setSelection(2);
                    break;
                case 16:
                    font_size.setSelection(3);
                    break;
                case 18:
                    font_size.setSelection(4);
                    break;
                case 20:
                    font_size.setSelection(5);
                    break;
                case 22:
                    font_size.setSelection(6);
                    break;
                case 24:
                    font_size.setSelection(7);
                    break;
                case 26:
                    font_size.setSelection(8);
                    break;
                case 28:
                    font_size.setSelection(9);
                    break;
                case 30:
                    font_size.setSelection(10);
                    break;
                case 32:
                    font_size.setSelection(11);
                    break;
                case 34:
                    font_size.setSelection(12);
                    break;
            }
            // Like the line width spinner, this one gets its listener only after its preselection
            // is made.
            font_size.setOnItemSelectedListener(new FontSizeListener(this));

            AlertDialog.Builder filter_dialog = new AlertDialog.Builder(this);

            // The dialog can be closed with back or outside touch, as well as with the dismiss
            // button handled by DismissListener.
            filter_dialog.setCancelable(true);
            filter_dialog.setNegativeButton(this.getString(R.string.dismiss_title),
                    new DismissListener(this));
            AlertDialog actual_alert = filter_dialog.create();
            // Zero spacing places the inflated spinner layout flush with the dialog edges.
            actual_alert.setView(messageView, 0, 0, 0, 0);
            actual_alert.setInverseBackgroundForced(true);
            actual_alert.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates the three series and their datasets, and styles the three renderers. It must run
     * before the series are filled in onResume, and it reads lineWidth and fontSize, so onCreate
     * must already have run.
     */
    private void initCharts(){

        // Instantiate data series
        meanTimeSeries = new TimeSeries(this.getString(R.string.dataset_lmean));
        meanMagnitudeSeries = new TimeSeries(this.getString(R.string.dataset_gmean));
        maxMagnitudeSeries = new TimeSeries(this.getString(R.string.dataset_liveliness));
        meanTimeData.addSeries(meanTimeSeries);
        meanMagnitudeData.addSeries(meanMagnitudeSeries);
        maxMagnitudeData.addSeries(maxMagnitudeSeries);

        // Instantiate styles and general properties
        orangeStyle = new XYSeriesRenderer();
        // Each style's line width is the preference value as a float, so a changed preference
        // affects only charts built later.
        orangeStyle.setColor(Color.rgb(255, 165, 0));
        orangeStyle.setLineWidth((float) lineWidth);
        orangeStyle.setFillPoints(true);
        orangeStyle.setPointStyle(PointStyle.CIRCLE);
        redStyle = new XYSeriesRenderer();
        redStyle.setColor(Color.rgb(254, 31, 22));
        redStyle.setLineWidth((float) lineWidth);
        redStyle.setFillPoints(true);
        redStyle.setPointStyle(PointStyle.CIRCLE);
        greenStyle = new XYSeriesRenderer();
        greenStyle.setColor(Color.rgb(46, 136, 22));
        greenStyle.setLineWidth((float) lineWidth);
        greenStyle.setFillPoints(true);
        greenStyle.setPointStyle(PointStyle.CIRCLE);

        // Add styles
        meanTimeChart.addSeriesRenderer(orangeStyle);
        // Zoom and pan are enabled on the time (X) axis only; the value axis stays fixed.
        meanTimeChart.setZoomEnabled(true, false);
        meanTimeChart.setPanEnabled(true, false);
        meanTimeChart.setAxisTitleTextSize((float) fontSize);
        meanTimeChart.setLabelsTextSize((float) fontSize);
        meanTimeChart.setChartTitleTextSize((float) fontSize);
        meanTimeChart.setLegendTextSize((float) fontSize);
        meanTimeChart.setLegendTextSize((float) fontSize);
        meanTimeChart.setBackgroundColor(Color.rgb(255, 255, 255));
        meanTimeChart.setMarginsColor(Color.rgb(255, 255, 255));
        meanTimeChart.setGridColor(Color.rgb(150, 150, 150));
        // Five value labels and five time labels are used as the label count hint for this chart.
        meanTimeChart.setYLabels(5);
        meanTimeChart.setXLabels(5);
        // This chart pads its Y labels by twice the font size, e.g. 44 for size 22; the other two
        // charts pad by the font size alone.
        meanTimeChart.setYLabelsPadding((float) (fontSize * 2));
        meanTimeChart.setXLabelsAlign(Paint.Align.CENTER);
        meanTimeChart.setYLabelsColor(0, Color.rgb(0, 0, 0));
        meanTimeChart.setXLabelsColor(Color.rgb(0, 0, 0));
        meanTimeChart.setXAxisColor(Color.rgb(0, 0, 0));
        meanTimeChart.setYAxisColor(Color.rgb(0, 0, 0));
        // Margins are top, left, bottom, right; the left margin scales with font size by integer
        // division, e.g. 80*22/15 = 117, leaving room for larger value labels.
        meanTimeChart.setMargins(new int[]{40, 80*fontSize/15, 40, 40});
        meanTimeChart.setShowGrid(true);
        meanTimeChart.setXTitle(this.getString(R.string.y_axis_title));
        meanTimeChart.setYTitle(this.getString(R.string.dataset_lmean));
        meanTimeChart.setAxesColor(Color.BLACK);
        meanTimeChart.setLabelsColor(Color.BLACK);
        meanTimeChart.setPointSize(5.0F);
        // The one-decimal format is shared by the value labels of all three charts.
        final DecimalFormat disp = new DecimalFormat("0.0");
        meanTimeChart.setYLabelFormat(disp, 0);
        meanTimeChart.setShowLegend(false);

        meanMagnitudeChart.addSeriesRenderer(redStyle);
        meanMagnitudeChart.setZoomEnabled(true, false);
        meanMagnitudeChart.setPanEnabled(true, false);
        meanMagnitudeChart.setAxisTitleTextSize((float) fontSize);
        meanMagnitudeChart.setLabelsTextSize((float) fontSize);
        meanMagnitudeChart.setChartTitleTextSize((float) fontSize);
        meanMagnitudeChart.setLegendTextSize((float) fontSize);
        meanMagnitudeChart.setLegendTextSize((float) fontSize);
        meanMagnitudeChart.setBackgroundColor(Color.rgb(255, 255, 255));
        meanMagnitudeChart.setMarginsColor(Color.rgb(255, 255, 255));
        meanMagnitudeChart.setGridColor(Color.rgb(150, 150, 150));
        meanMagnitudeChart.setYLabels(5);
        meanMagnitudeChart.setXLabels(5);
        meanMagnitudeChart.setYLabelsPadding((float) fontSize);
        meanMagnitudeChart.setXLabelsAlign(Paint.Align.CENTER);
        meanMagnitudeChart.setYLabelsColor(0, Color.rgb(0, 0, 0));
        meanMagnitudeChart.setXLabelsColor(Color.rgb(0, 0, 0));
        meanMagnitudeChart.setXAxisColor(Color.rgb(0, 0, 0));
        meanMagnitudeChart.setYAxisColor(Color.rgb(0, 0, 0));
        // Same scaling with a smaller factor than the first chart, e.g. 60*22/15 = 88 for the
        // default font size.
        meanMagnitudeChart.setMargins(new int[]{40, 60*fontSize/15, 40, 40});
        meanMagnitudeChart.setShowGrid(true);
        meanMagnitudeChart.setXTitle(this.getString(R.string.y_axis_title));
        meanMagnitudeChart.setYTitle(this.getString(R.string.dataset_gmean));
        meanMagnitudeChart.setAxesColor(Color.BLACK);
        meanMagnitudeChart.setLabelsColor(Color.BLACK);
        meanMagnitudeChart.setPointSize(5.0F);
        meanMagnitudeChart.setYLabelFormat(disp, 0);
        meanMagnitudeChart.setShowLegend(false);

        // The third chart is set up like the second, with the green style and its own Y title.
        maxMagnitudeChart.addSeriesRenderer(greenStyle);
        maxMagnitudeChart.setZoomEnabled(true, false);
        maxMagnitudeChart.setPanEnabled(true, false);
        maxMagnitudeChart.setAxisTitleTextSize((float) fontSize);
        maxMagnitudeChart.setLabelsTextSize((float) fontSize);
        maxMagnitudeChart.setChartTitleTextSize((float) fontSize);
        maxMagnitudeChart.setLegendTextSize((float) fontSize);
        maxMagnitudeChart.setLegendTextSize((float) fontSize);
        maxMagnitudeChart.setBackgroundColor(Color.rgb(255, 255, 255));
        maxMagnitudeChart.setMarginsColor(Color.rgb(255, 255, 255));
        maxMagnitudeChart.setGridColor(Color.rgb(150, 150, 150));
        maxMagnitudeChart.setYLabels(5);
        maxMagnitudeChart.setXLabels(5);
        maxMagnitudeChart.setYLabelsPadding((float) fontSize);
        maxMagnitudeChart.setXLabelsAlign(Paint.Align.CENTER);
        maxMagnitudeChart.setYLabelsColor(0, Color.rgb(0, 0, 0));
        maxMagnitudeChart.setXLabelsColor(Color.rgb(0, 0, 0));
        maxMagnitudeChart.setXAxisColor(Color.rgb(0, 0, 0));
        maxMagnitudeChart.setYAxisColor(Color.rgb(0, 0, 0));
        // Same left margin formula as the second chart, so both line up at any font size.
        maxMagnitudeChart.setMargins(new int[]{40, 60*fontSize/15, 40, 40});
        maxMagnitudeChart.setShowGrid(true);
        maxMagnitudeChart.setXTitle(this.getString(R.string.y_axis_title));
        maxMagnitudeChart.setYTitle(this.getString(R.string.dataset_liveliness));
        maxMagnitudeChart.setAxesColor(Color.BLACK);
        maxMagnitudeChart.setLabelsColor(Color.BLACK);
        maxMagnitudeChart.setPointSize(5.0F);
        maxMagnitudeChart.setYLabelFormat(disp, 0);
        maxMagnitudeChart.setShowLegend(false);
    }


}
