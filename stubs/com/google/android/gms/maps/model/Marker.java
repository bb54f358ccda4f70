// Stand-in for Google Play services Maps' Marker: a marker kept by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

public final class Marker {

    private LatLng position;
    private final BitmapDescriptor icon;

    /** Stand-in only: made by the stand-in GoogleMap. */
    public Marker(MarkerOptions options) {
        position = options.position;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        position = latLng;
    }
}
