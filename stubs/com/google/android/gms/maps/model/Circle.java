// Stand-in for Google Play services Maps' Circle: a circle kept by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

public final class Circle {

    private final LatLng center;
    private final double radius;

    /** Stand-in only: made by the stand-in GoogleMap. */
    public Circle(CircleOptions options) {
        center = options.center;
        radius = options.radius;
    }

    public double getRadius() {
        return radius;
    }
}
