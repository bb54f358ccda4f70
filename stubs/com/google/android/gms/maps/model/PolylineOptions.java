// Stand-in for Google Play services Maps' PolylineOptions: the points of a line to add.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PolylineOptions {

    final List<LatLng> points = new ArrayList<>();

    public PolylineOptions add(LatLng... newPoints) {
        points.addAll(Arrays.asList(newPoints));
        return this;
    }
}
