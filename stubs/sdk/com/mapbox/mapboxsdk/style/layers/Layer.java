// Stand-in for the Mapbox Maps SDK 9 Layer (the SDK is not served and its renderer can't run here): keeps
// the layer's source, filter, properties and zoom range, which MapboxMap.queryRenderedFeatures honours.
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.HashMap;
import java.util.Map;

public abstract class Layer {

    private final String id;
    private final String sourceId;
    private final Map<String, PropertyValue<?>> properties = new HashMap<>();
    protected Expression filter;
    private float minZoom = 0;
    private float maxZoom = 24;

    protected Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public String getId() {
        return id;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> value : values) {
            properties.put(value.name, value);
        }
    }

    public void setMinZoom(float zoom) {
        minZoom = zoom;
    }

    public void setMaxZoom(float zoom) {
        maxZoom = zoom;
    }

    /** Drawn at this zoom: visible and within [minZoom, maxZoom). */
    public boolean isRenderedAt(double zoom) {
        PropertyValue<?> visibility = properties.get("visibility");
        return (visibility == null || !"none".equals(visibility.value)) && zoom >= minZoom && zoom < maxZoom;
    }

    /** Whether the feature passes the filter; a layer without a filter takes every feature. */
    public boolean accepts(Feature feature) {
        return filter == null || Boolean.TRUE.equals(filter.evaluate(feature));
    }

    /** A property's value for this feature, or the fallback when it is not set. */
    public Object getPropertyValue(String name, Feature feature, Object fallback) {
        PropertyValue<?> value = properties.get(name);
        Object result = value != null ? value.evaluate(feature) : null;
        return result != null ? result : fallback;
    }
}
