// Stand-in for the Mapbox Maps SDK 9 Style (the SDK is not served and its renderer can't run here): keeps
// the sources, layers (bottom to top) and images the app adds.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;

import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Style {

    private final String uri;
    private final Map<String, Source> sources = new HashMap<>();
    private final List<Layer> layers = new ArrayList<>();
    private final Map<String, Bitmap> images = new HashMap<>();
    private boolean fullyLoaded;

    Style(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public boolean isFullyLoaded() {
        return fullyLoaded;
    }

    void onLoaded() {
        fullyLoaded = true;
    }

    public void addSource(Source source) {
        // A duplicate source id throws IllegalStateException in this stub, while the SDK throws
        // its CannotAddSourceException.
        if (sources.containsKey(source.getId())) {
            throw new IllegalStateException("Source " + source.getId() + " already exists");
        }
        sources.put(source.getId(), source);
    }

    public Source getSource(String id) {
        return sources.get(id);
    }

    public boolean removeSource(Source source) {
        return sources.remove(source.getId(), source);
    }

    public void addLayer(Layer layer) {
        addLayerAt(layer, layers.size());
    }

    /** Puts the layer just under the one named; on top when there is no such layer. */
    public void addLayerBelow(Layer layer, String below) {
        Layer belowLayer = getLayer(below);
        addLayerAt(layer, belowLayer != null ? layers.indexOf(belowLayer) : layers.size());
    }

    private void addLayerAt(Layer layer, int index) {
        // A duplicate layer id throws IllegalStateException in this stub, while the SDK throws its
        // CannotAddLayerException.
        if (getLayer(layer.getId()) != null) {
            throw new IllegalStateException("Layer " + layer.getId() + " already exists");
        }
        layers.add(index, layer);
    }

    public Layer getLayer(String id) {
        for (Layer layer : layers) {
            if (layer.getId().equals(id)) return layer;
        }
        return null;
    }

    /** All layers, bottom to top. */
    public List<Layer> getLayers() {
        return new ArrayList<>(layers);
    }

    public boolean removeLayer(Layer layer) {
        return layers.remove(layer);
    }

    public boolean removeLayer(String layerId) {
        Layer layer = getLayer(layerId);
        return layer != null && layers.remove(layer);
    }

    public void addImage(String name, Bitmap image) {
        images.put(name, image);
    }

    public void addImages(HashMap<String, Bitmap> images) {
        this.images.putAll(images);
    }

    public Bitmap getImage(String id) {
        return images.get(id);
    }

    public void removeImage(String name) {
        images.remove(name);
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }
}
