package com.solvono.distquakenoads;

import android.content.DialogInterface;

import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Button of the swarm graphics dialog: applies the picked line width and font size to the three
 * charts, with the sizes and margins initCharts gives them, and repaints them.
 */
public class DismissListener implements DialogInterface.OnClickListener {

    private final SwarmActivity activity;

    public DismissListener(SwarmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.orangeStyle.setLineWidth((float) activity.lineWidth);
        activity.redStyle.setLineWidth((float) activity.lineWidth);
        activity.greenStyle.setLineWidth((float) activity.lineWidth);
        applyFontSize(activity.meanTimeChart, 80, 2);
        applyFontSize(activity.meanMagnitudeChart, 60, 1);
        applyFontSize(activity.maxMagnitudeChart, 60, 1);
        activity.meanTimeView.repaint();
        activity.meanMagnitudeView.repaint();
        activity.maxMagnitudeView.repaint();
    }

    private void applyFontSize(XYMultipleSeriesRenderer chart, int leftMargin, int paddingFactor) {
        float size = (float) activity.fontSize;
        chart.setAxisTitleTextSize(size);
        chart.setLabelsTextSize(size);
        chart.setChartTitleTextSize(size);
        chart.setLegendTextSize(size);
        chart.setYLabelsPadding(size * paddingFactor);
        chart.setMargins(new int[]{40, leftMargin * activity.fontSize / 15, 40, 40});
    }
}
