// Stand-in for Google Places (an outside server, not reachable here): autocomplete and place details come
// from the small made-up place list below, in the two zones of the stand-in server's data.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class PlacesClient {

    private static final int MAX_PREDICTIONS = 5;

    /** id; name; address; latitude; longitude; country code */
    private static final String[] PLACES = {
            "stg-plaza-central;Plaza Central;Avenida Central 100, Santiago;-33.4502;-70.6641;cl",
            "stg-hospital-parque;Hospital del Parque;Avenida Los Olmos 1450, Santiago;-33.4572;-70.6690;cl",
            "stg-biblioteca;Biblioteca Municipal;Calle Tres 220, Santiago;-33.4541;-70.6702;cl",
            "stg-mercado-aromos;Mercado Los Aromos;Avenida Los Aromos 900, Santiago;-33.4490;-70.6800;cl",
            "stg-estadio-sur;Estadio Parque Sur;Pasaje Norte 50, Santiago;-33.4521;-70.6498;cl",
            "stg-universidad;Universidad del Centro;Avenida Central 800, Santiago;-33.4590;-70.6636;cl",
            "vlp-muelle;Muelle del Puerto;Avenida del Mar 300, Valparaíso;-33.0452;-71.6050;cl",
            "vlp-mirador;Mirador del Cerro;Avenida Cerro 1200, Valparaíso;-33.0470;-71.6205;cl",
            "vlp-plaza-mar;Plaza del Mar;Avenida del Mar 50, Valparaíso;-33.0448;-71.6345;cl",
    };

    public PlacesClient() {
    }

    /** The places every word of the query starts a word of (name or address), ignoring case and accents. */
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        // Matching runs locally over the fixed list, the session token is never read, and the task
        // is already complete when returned, whereas the real client answers later from the
        // server.
        String[] queryWords = words(request.getQuery() != null ? request.getQuery() : "");
        List<AutocompletePrediction> predictions = new ArrayList<>();
        for (String line : PLACES) {
            String[] place = line.split(";");
            if (request.getCountry() != null && !request.getCountry().equalsIgnoreCase(place[5])) continue;
            String fullText = place[1] + ", " + place[2];
            String[] placeWords = words(fullText);
            boolean matches = queryWords.length > 0;
            for (String queryWord : queryWords) {
                boolean found = false;
                for (String placeWord : placeWords) {
                    found |= placeWord.startsWith(queryWord);
                }
                matches &= found;
            }
            if (matches && predictions.size() < MAX_PREDICTIONS) {
                predictions.add(new AutocompletePrediction(place[0], fullText));
            }
        }
        TaskCompletionSource<FindAutocompletePredictionsResponse> source = new TaskCompletionSource<>();
        source.setResult(new FindAutocompletePredictionsResponse(predictions));
        return source.getTask();
    }

    /** The place with only the fields asked for; an unknown id fails the task. */
    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        TaskCompletionSource<FetchPlaceResponse> source = new TaskCompletionSource<>();
        for (String line : PLACES) {
            String[] place = line.split(";");
            if (place[0].equals(request.getPlaceId())) {
                List<Place.Field> fields = request.getPlaceFields();
                source.setResult(new FetchPlaceResponse(new Place(
                        fields.contains(Place.Field.ID) ? place[0] : null,
                        fields.contains(Place.Field.NAME) ? place[1] : null,
                        fields.contains(Place.Field.ADDRESS) ? place[2] : null,
                        fields.contains(Place.Field.LAT_LNG)
                                ? new LatLng(Double.parseDouble(place[3]), Double.parseDouble(place[4])) : null)));
                return source.getTask();
            }
        }
        // An unknown id fails the task with an IllegalArgumentException here, whereas the real
        // client fails it with an ApiException that carries a status code.
        source.setException(new IllegalArgumentException("NOT_FOUND: no place " + request.getPlaceId()));
        return source.getTask();
    }

    private static String[] words(String text) {
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
        String trimmed = plain.replaceAll("[^a-z0-9]+", " ").trim();
        return trimmed.isEmpty() ? new String[0] : trimmed.split(" ");
    }
}
