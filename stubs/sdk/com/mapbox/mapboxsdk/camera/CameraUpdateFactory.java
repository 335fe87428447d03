// Stand-in for the Mapbox Maps SDK 9 CameraUpdateFactory (the SDK is not served and its renderer can't run
// here): each update works out the new camera from the map's current camera and view size.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Projection;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return map -> cameraPosition;
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return map -> new CameraPosition.Builder(map.getCameraPosition()).target(latLng).build();
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, double zoom) {
        return map -> new CameraPosition.Builder(map.getCameraPosition()).target(latLng).zoom(zoom).build();
    }

    /**
     * Fits the bounds into the view less the padding (in pixels), north up: the zoom is the largest
     * at which the bounds fit, and the bounds' centre lands in the centre of the padded area.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int paddingLeft, int paddingTop,
                                               int paddingRight, int paddingBottom) {
        return map -> {
            Projection projection = map.getProjection();
            double[] northWest = Projection.worldPoint(new LatLng(bounds.getLatNorth(), bounds.getLonWest()), 0, projection.getPixelRatio());
            double[] southEast = Projection.worldPoint(new LatLng(bounds.getLatSouth(), bounds.getLonEast()), 0, projection.getPixelRatio());
            double width = Math.max(1, projection.getWidth() - paddingLeft - paddingRight);
            double height = Math.max(1, projection.getHeight() - paddingTop - paddingBottom);
            double scale = Math.min(width / Math.max(southEast[0] - northWest[0], 1e-9),
                    height / Math.max(southEast[1] - northWest[1], 1e-9));
            double zoom = Math.max(MapboxMap.MIN_ZOOM, Math.min(MapboxMap.MAX_ZOOM, Math.log(scale) / Math.log(2)));
            double worldScale = Math.pow(2, zoom);
            // The padded area's centre lies off the view's centre by half the padding difference.
            double centerX = (northWest[0] + southEast[0]) / 2 * worldScale - (paddingLeft - paddingRight) / 2.0;
            double centerY = (northWest[1] + southEast[1]) / 2 * worldScale - (paddingTop - paddingBottom) / 2.0;
            LatLng target = Projection.worldLatLng(centerX, centerY, zoom, projection.getPixelRatio());
            return new CameraPosition.Builder().target(target).zoom(zoom).build();
        };
    }
}
