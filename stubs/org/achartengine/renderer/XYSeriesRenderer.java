// Stand-in for achartengine's org.achartengine.renderer.XYSeriesRenderer: keeps one series' style.
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
    private int color = Color.BLUE;
    private float lineWidth = 1;
    private boolean fillBelowLine;
    private int fillBelowLineColor;
    private boolean fillPoints;
    /**
     * Left null in this stub, unlike achartengine, whose XYSeriesRenderer starts with
     * PointStyle.POINT.
     */
    private PointStyle pointStyle;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setFillBelowLine(boolean fill) {
        fillBelowLine = fill;
    }

    public void setFillBelowLineColor(int color) {
        fillBelowLineColor = color;
    }

    public void setFillPoints(boolean fill) {
        fillPoints = fill;
    }

    public void setPointStyle(PointStyle style) {
        pointStyle = style;
    }
}
