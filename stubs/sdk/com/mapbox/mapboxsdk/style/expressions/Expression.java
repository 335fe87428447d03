// Stand-in for the Mapbox Maps SDK 9 Expression (the SDK is not served and its renderer can't run here):
// the expressions the app builds, evaluated against a feature's properties.
package com.mapbox.mapboxsdk.style.expressions;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;

import java.util.Objects;

public class Expression {

    private final String operator;
    private final Object[] arguments;

    private Expression(String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public static Expression get(String key) {
        return new Expression("get", key);
    }

    public static Expression literal(boolean value) {
        return new Expression("literal", value);
    }

    public static Expression eq(Expression compareOne, Expression compareTwo) {
        return new Expression("==", compareOne, compareTwo);
    }

    public static Expression all(Expression... input) {
        return new Expression("all", (Object[]) input);
    }

    public static Expression toColor(Expression input) {
        return new Expression("to-color", input);
    }

    /**
     * The value for this feature: a property read by "get" is a Boolean, Double or String, or
     * null when the feature lacks it.
     */
    public Object evaluate(Feature feature) {
        switch (operator) {
            case "get":
                JsonObject properties = feature.properties();
                JsonElement element = properties != null ? properties.get((String) arguments[0]) : null;
                if (element == null || !element.isJsonPrimitive()) return null;
                JsonPrimitive primitive = element.getAsJsonPrimitive();
                if (primitive.isBoolean()) return primitive.getAsBoolean();
                if (primitive.isNumber()) return primitive.getAsDouble();
                return primitive.getAsString();
            case "literal":
                return arguments[0];
            case "==":
                return Objects.equals(((Expression) arguments[0]).evaluate(feature),
                        ((Expression) arguments[1]).evaluate(feature));
            case "all":
                for (Object argument : arguments) {
                    if (!Boolean.TRUE.equals(((Expression) argument).evaluate(feature))) return false;
                }
                return true;
            case "to-color":
                // Gives back its input unchanged rather than converting it to a color as the
                // renderer does.
                return ((Expression) arguments[0]).evaluate(feature);
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("[\"").append(operator).append('"');
        for (Object argument : arguments) {
            builder.append(", ").append(argument instanceof String ? "\"" + argument + "\"" : argument);
        }
        return builder.append(']').toString();
    }
}
