// Stand-in for achartengine's org.achartengine.chart.PointStyle: only the style the app picks.
package org.achartengine.chart;

public enum PointStyle {
    CIRCLE
}
