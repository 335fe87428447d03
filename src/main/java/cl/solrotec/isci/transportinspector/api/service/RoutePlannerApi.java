package cl.solrotec.isci.transportinspector.api.service;

import cl.solrotec.isci.transportinspector.model.Itinerary;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Asks the server for routes from origin to destination, given as query strings, and parses the
 * reply into a list of itineraries.
 */
public interface RoutePlannerApi {
    @GET("{id}/routeplanner/calculate")
    Call<List<Itinerary>> calculateRoute(@Path("id") String id, @Query("phoneId") String phoneId, @Query("origin") String origin, @Query("destination") String destination);
}
