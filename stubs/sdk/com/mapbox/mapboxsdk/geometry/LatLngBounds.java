// Stand-in for the Mapbox Maps SDK 9 LatLngBounds (the SDK is not served and its renderer can't run here).
package com.mapbox.mapboxsdk.geometry;

import java.util.List;

public class LatLngBounds {

    private final double latNorth;
    private final double lonEast;
    private final double latSouth;
    private final double lonWest;

    LatLngBounds(double latNorth, double lonEast, double latSouth, double lonWest) {
        this.latNorth = latNorth;
        this.lonEast = lonEast;
        this.latSouth = latSouth;
        this.lonWest = lonWest;
    }

    public double getLatNorth() {
        return latNorth;
    }

    public double getLatSouth() {
        return latSouth;
    }

    public double getLonEast() {
        return lonEast;
    }

    public double getLonWest() {
        return lonWest;
    }

    public static final class Builder {
        private double latNorth = -90;
        private double lonEast = -180;
        private double latSouth = 90;
        private double lonWest = 180;

        public Builder include(LatLng latLng) {
            latNorth = Math.max(latNorth, latLng.getLatitude());
            latSouth = Math.min(latSouth, latLng.getLatitude());
            lonEast = Math.max(lonEast, latLng.getLongitude());
            lonWest = Math.min(lonWest, latLng.getLongitude());
            return this;
        }

        public Builder includes(List<LatLng> latLngs) {
            for (LatLng latLng : latLngs) {
                include(latLng);
            }
            return this;
        }

        /**
         * One included point is enough here, and a bounds with no points throws
         * IllegalStateException, whereas the SDK's builder throws its InvalidLatLngBoundsException
         * whenever fewer than two points were included.
         */
        public LatLngBounds build() {
            if (latSouth > latNorth) {
                throw new IllegalStateException("No point was included in the bounds");
            }
            return new LatLngBounds(latNorth, lonEast, latSouth, lonWest);
        }
    }
}
