// Stand-in for Google Play services Maps' Polyline: a line kept by the stand-in GoogleMap until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {

    private final List<LatLng> points;
    private final List<Polyline> mapLines;
    private int color;
    private float width;

    /** Stand-in only: made by the stand-in GoogleMap, which keeps it in mapLines. */
    public Polyline(PolylineOptions options, List<Polyline> mapLines) {
        this.points = options.points;
        this.mapLines = mapLines;
    }

    public void remove() {
        mapLines.remove(this);
    }

    public void setColor(int newColor) {
        color = newColor;
    }

    public void setWidth(float newWidth) {
        width = newWidth;
    }
}
