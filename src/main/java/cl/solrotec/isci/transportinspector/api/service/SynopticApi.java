package cl.solrotec.isci.transportinspector.api.service;

import cl.solrotec.isci.transportinspector.model.RouteData;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * GET endpoint that lists machines for a route, direction and stop code, all sent as query
 * strings, with the reply parsed into RouteData.
 */
public interface SynopticApi {
    @GET("{id}/synoptic/machines")
    Call<RouteData> getSynopticMachines(@Path("id") String id, @Query("route") String route, @Query("direction") String direction, @Query("stopCode") String stopCode);
}
