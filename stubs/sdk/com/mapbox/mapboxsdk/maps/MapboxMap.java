// Stand-in for the Mapbox Maps SDK 9 MapboxMap (the SDK is not served and its renderer can't run here):
// it draws nothing, but keeps the camera, loads the style, tells the camera and click listeners, and
// answers queryRenderedFeatures from the style's GeoJSON sources as they would be drawn.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.MultiLineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MapboxMap {

    public static final double MIN_ZOOM = 0;
    public static final double MAX_ZOOM = 25.5;

    /** Side in pixels of the box hit-tested around a point whose icon image is unknown. */
    private static final float DEFAULT_ICON_SIZE_PX = 30;
    /** Extra pixels either side of a line that still count as on the line. */
    private static final float LINE_TOLERANCE_PX = 3;

    private final MapView mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Projection projection;
    private final UiSettings uiSettings = new UiSettings();
    private final List<OnMapClickListener> mapClickListeners = new ArrayList<>();
    private final List<OnCameraMoveStartedListener> cameraMoveStartedListeners = new ArrayList<>();
    private final List<OnCameraMoveListener> cameraMoveListeners = new ArrayList<>();
    private CameraPosition cameraPosition;
    private Style style;

    MapboxMap(MapView mapView, CameraPosition initialCamera) {
        this.mapView = mapView;
        this.projection = new Projection(this, mapView);
        this.cameraPosition = initialCamera != null ? initialCamera : new CameraPosition.Builder().build();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setCameraPosition(CameraPosition cameraPosition) {
        moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.getCameraPosition(this);
        double zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        for (OnCameraMoveStartedListener listener : new ArrayList<>(cameraMoveStartedListeners)) {
            listener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_API_ANIMATION);
        }
        cameraPosition = new CameraPosition.Builder(next).zoom(zoom).build();
        for (OnCameraMoveListener listener : new ArrayList<>(cameraMoveListeners)) {
            listener.onCameraMove();
        }
    }

    /** Nothing is drawn, so an animation ends where it is headed at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs) {
        moveCamera(update);
    }

    public Projection getProjection() {
        return projection;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Loads a new, empty style; the callback follows on the main thread. */
    public void setStyle(String uri, Style.OnStyleLoaded callback) {
        Style loading = new Style(uri);
        style = null;
        handler.post(() -> {
            if (mapView.isDestroyed()) return;
            loading.onLoaded();
            style = loading;
            if (callback != null) callback.onStyleLoaded(loading);
        });
    }

    public Style getStyle() {
        return style;
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }

    public void addOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListeners.add(listener);
    }

    public void addOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListeners.add(listener);
    }

    /** A tap at this screen point: the click listeners are told in turn until one consumes it. */
    public boolean performClick(PointF point) {
        LatLng latLng = projection.fromScreenLocation(point);
        for (OnMapClickListener listener : new ArrayList<>(mapClickListeners)) {
            if (listener.onMapClick(latLng)) return true;
        }
        return false;
    }

    /**
     * The features of the named layers (all layers when none is named) drawn under the point, top
     * layer first. A layer counts when it is drawn at the current zoom, a feature when it passes the
     * layer's filter and its icon box (point) or line lies under the point.
     */
    public List<Feature> queryRenderedFeatures(PointF point, String... layerIds) {
        List<Feature> result = new ArrayList<>();
        if (style == null) return result;
        List<Layer> layers = new ArrayList<>();
        if (layerIds.length == 0) {
            layers.addAll(style.getLayers());
            Collections.reverse(layers);
        } else {
            for (String layerId : layerIds) {
                Layer layer = style.getLayer(layerId);
                if (layer != null) layers.add(layer);
            }
        }
        for (Layer layer : layers) {
            Source source = style.getSource(layer.getSourceId());
            // Only GeoJSON source features are ever returned, unlike the SDK, which queries
            // features of every drawn source.
            if (!(source instanceof GeoJsonSource) || !layer.isRenderedAt(cameraPosition.zoom)) continue;
            List<Feature> features = ((GeoJsonSource) source).querySourceFeatures(null);
            for (int i = features.size() - 1; i >= 0; i--) {
                Feature feature = features.get(i);
                if (layer.accepts(feature) && hits(layer, feature, point)) {
                    result.add(feature);
                }
            }
        }
        return result;
    }

    private boolean hits(Layer layer, Feature feature, PointF point) {
        Geometry geometry = feature.geometry();
        // A point is always hit-tested by an icon box, even in a circle layer, where the SDK tests
        // the drawn circle.
        if (geometry instanceof Point) {
            return iconBox(layer, feature, (Point) geometry).contains(point.x, point.y);
        }
        if (layer instanceof LineLayer) {
            float width = ((Number) layer.getPropertyValue("line-width", feature, 1f)).floatValue();
            float tolerance = width * projection.getPixelRatio() / 2 + LINE_TOLERANCE_PX;
            List<List<Point>> lines = new ArrayList<>();
            if (geometry instanceof LineString) lines.add(((LineString) geometry).coordinates());
            if (geometry instanceof MultiLineString) lines.addAll(((MultiLineString) geometry).coordinates());
            for (List<Point> line : lines) {
                for (int i = 1; i < line.size(); i++) {
                    if (distance(point, screen(line.get(i - 1)), screen(line.get(i))) <= tolerance) return true;
                }
            }
        }
        return false;
    }

    /** Where the point's icon is drawn: the image's size times icon-size, moved by icon-offset and icon-anchor. */
    private RectF iconBox(Layer layer, Feature feature, Point point) {
        PointF center = screen(point);
        float scale = ((Number) layer.getPropertyValue("icon-size", feature, 1f)).floatValue();
        Object imageName = layer.getPropertyValue("icon-image", feature, null);
        Bitmap image = imageName != null ? style.getImage(imageName.toString()) : null;
        float width = image != null ? image.getWidth() * scale : DEFAULT_ICON_SIZE_PX;
        float height = image != null ? image.getHeight() * scale : DEFAULT_ICON_SIZE_PX;
        Object offset = layer.getPropertyValue("icon-offset", feature, null);
        if (offset instanceof Float[]) {
            Float[] pixels = (Float[]) offset;
            center.offset(pixels[0] * scale * projection.getPixelRatio(), pixels[1] * scale * projection.getPixelRatio());
        }
        Object anchor = layer.getPropertyValue("icon-anchor", feature, "center");
        if ("top".equals(anchor)) center.offset(0, height / 2);
        if ("bottom".equals(anchor)) center.offset(0, -height / 2);
        return new RectF(center.x - width / 2, center.y - height / 2, center.x + width / 2, center.y + height / 2);
    }

    private PointF screen(Point point) {
        return projection.toScreenLocation(new LatLng(point.latitude(), point.longitude()));
    }

    private static double distance(PointF p, PointF a, PointF b) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double lengthSquared = dx * dx + dy * dy;
        double t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / lengthSquared));
        return Math.hypot(p.x - (a.x + t * dx), p.y - (a.y + t * dy));
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_API_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 2;
        int REASON_API_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }
}
