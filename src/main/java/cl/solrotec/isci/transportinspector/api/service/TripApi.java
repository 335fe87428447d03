package cl.solrotec.isci.transportinspector.api.service;

import cl.solrotec.isci.transportinspector.model.TokenResponse;
import cl.solrotec.isci.transportinspector.model.UuidResponse;
import cl.solrotec.isci.transportinspector.model.VehicleRecord;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit endpoints for a bus trip: looking up a machine by licence plate, fetching its events,
 * requesting a token, and form POSTs that evaluate the trip, set a direction and end the route.
 * All of them run under the caller's {id} path segment.
 */
public interface TripApi {
    /**
     * The parameter licencePlate is sent under the query name licensePlate.
     */
    @GET("{id}/machine")
    Call<UuidResponse> getMachine(@Path("id") String id, @Query("licensePlate") String licencePlate);

    @FormUrlEncoded
    @POST("{id}/evaluateTrip")
    Call<ResponseBody> evaluateTrip(@Path("id") String id, @FieldMap Map<String, String> data);

    @GET("{id}/requestEventsForBus")
    Call<VehicleRecord> requestEventsForBus(@Path("id") String id, @Query("machineId") String machineId);

    @FormUrlEncoded
    @POST("{id}/endRoute")
    Call<ResponseBody> endRoute(@Path("id") String id, @FieldMap Map<String, String> body);

    @FormUrlEncoded
    @POST("{id}/setDirection")
    Call<ResponseBody> setDirection(@Path("id") String id, @FieldMap Map<String, String> data);

    /**
     * Unlike the other POSTs in this interface, its reply is parsed, into a TokenResponse.
     */
    @FormUrlEncoded
    @POST("{id}/requestToken")
    Call<TokenResponse> requestToken(@Path("id") String id, @FieldMap Map<String, String> data);
}
