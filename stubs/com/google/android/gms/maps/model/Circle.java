// Stand-in for Google Play services Maps' Circle: a circle kept by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

public final class Circle {

    /** Stand-in only: made by the stand-in GoogleMap. */
    public Circle(CircleOptions options) {
    }
}
