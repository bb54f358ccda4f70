// Stand-in for Google Play services Maps' CameraUpdateFactory: zoom steps, pixel scrolls and jumps.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate(camera -> CameraPosition.fromLatLngZoom(camera.target, camera.zoom + 1));
    }

    public static CameraUpdate zoomOut() {
        // Zoom is never clamped here and can fall below 0; Google Maps keeps it within the map's
        // zoom range.
        return new CameraUpdate(camera -> CameraPosition.fromLatLngZoom(camera.target, camera.zoom - 1));
    }

    public static CameraUpdate scrollBy(float xPixel, float yPixel) {
        return new CameraUpdate(camera -> CameraPosition.fromLatLngZoom(
                Projection.offset(camera.target, camera.zoom, xPixel, yPixel), camera.zoom));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(camera -> CameraPosition.fromLatLngZoom(latLng, zoom));
    }
}
