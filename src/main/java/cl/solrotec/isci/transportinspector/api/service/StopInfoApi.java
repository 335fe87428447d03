package cl.solrotec.isci.transportinspector.api.service;

import cl.solrotec.isci.transportinspector.model.MainData;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * GET endpoint for one stop's information; the parameter serverCode goes out as the stopCode
 * query, and the reply is parsed into MainData.
 */
public interface StopInfoApi {
    @GET("{id}/stopInfo")
    Call<MainData> getStopInfo(@Path("id") String id, @Query("phoneId") String phoneId, @Query("stopCode") String serverCode, @Query("mode") String mode);
}
