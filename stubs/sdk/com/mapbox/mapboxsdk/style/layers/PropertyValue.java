// Stand-in for the Mapbox Maps SDK 9 PropertyValue (the SDK is not served and its renderer can't run here).
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.style.expressions.Expression;

public class PropertyValue<T> {

    public final String name;
    public final T value;

    public PropertyValue(String name, T value) {
        this.name = name;
        this.value = value;
    }

    /** The value itself, or for an expression its result for this feature. */
    public Object evaluate(Feature feature) {
        return value instanceof Expression ? ((Expression) value).evaluate(feature) : value;
    }

    @Override
    public String toString() {
        return name + ": " + value;
    }
}
