// Stand-in for the Mapbox Maps SDK 9 PropertyFactory (the SDK is not served and its renderer can't run
// here): the layer properties the app sets, under the style specification's names.
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

public class PropertyFactory {

    public static PropertyValue<String> iconImage(String value) {
        return new PropertyValue<>("icon-image", value);
    }

    public static PropertyValue<Expression> iconImage(Expression expression) {
        return new PropertyValue<>("icon-image", expression);
    }

    public static PropertyValue<Float> iconSize(Float value) {
        return new PropertyValue<>("icon-size", value);
    }

    public static PropertyValue<Float[]> iconOffset(Float[] value) {
        return new PropertyValue<>("icon-offset", value);
    }

    public static PropertyValue<Boolean> iconAllowOverlap(Boolean value) {
        return new PropertyValue<>("icon-allow-overlap", value);
    }

    public static PropertyValue<String> iconAnchor(String value) {
        return new PropertyValue<>("icon-anchor", value);
    }

    public static PropertyValue<Float> lineWidth(Float value) {
        return new PropertyValue<>("line-width", value);
    }

    public static PropertyValue<String> lineColor(String value) {
        return new PropertyValue<>("line-color", value);
    }

    public static PropertyValue<Expression> lineColor(Expression expression) {
        return new PropertyValue<>("line-color", expression);
    }

    public static PropertyValue<Float> circleOpacity(Float value) {
        return new PropertyValue<>("circle-opacity", value);
    }

    public static PropertyValue<String> circleColor(int color) {
        // Writes the color as #AARRGGBB hex, whereas the SDK writes an rgba(r, g, b, a) string.
        return new PropertyValue<>("circle-color", String.format("#%08X", color));
    }

    public static PropertyValue<Expression> circleRadius(Expression expression) {
        return new PropertyValue<>("circle-radius", expression);
    }
}
