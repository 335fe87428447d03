/*
 * Retrofit endpoints for alerts, resolved against the base URL set in RetrofitClient, with the
 * {id} path segment filled in by the caller.
 */
package cl.solrotec.isci.transportinspector.api.service;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import cl.solrotec.isci.transportinspector.model.Alert;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface AlertApi {
    /**
     * Gson parses the response body into a map from string keys to lists of alerts.
     */
    @GET("{id}/alert/metro")
    Call<Map<String, List<Alert>>> getMetroAlerts(@Path("id") String id);

    @FormUrlEncoded
    @POST("{id}/alert/statistic")
    Call<ResponseBody> postAlertStatistic(@Path("id") String id, @Field("externalId") String externalId,
                                          @Field("type") String type, @Field("stopCode") String stopCode,
                                          @Field("phoneId") String phoneId);
}
