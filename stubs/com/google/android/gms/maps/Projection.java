// Stand-in for Google Play services Maps' Projection: the visible region of a map view of the given pixel
// size around the camera, in Web Mercator with a world of 256 px at zoom 0.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public VisibleRegion getVisibleRegion() {
        LatLng southwest = offset(camera.target, camera.zoom, -width / 2.0, height / 2.0);
        LatLng northeast = offset(camera.target, camera.zoom, width / 2.0, -height / 2.0);
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    /** The point dx px right of and dy px below the given one (y grows southwards). */
    static LatLng offset(LatLng from, float zoom, double dx, double dy) {
        double worldPixels = 256 * Math.pow(2, zoom);
        double x = (from.longitude + 180) / 360 + dx / worldPixels;
        double y = 0.5 - Math.log(Math.tan(Math.PI / 4 + Math.toRadians(from.latitude) / 2)) / (2 * Math.PI) + dy / worldPixels;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, x * 360 - 180);
    }
}
