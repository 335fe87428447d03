package cl.solrotec.isci.transportinspector.api.service;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Form-encoded POST endpoints that start a metro trip and send its evaluation; each map entry
 * becomes one form field and the raw body is returned unparsed.
 */
public interface MetroTripApi {
    @FormUrlEncoded
    @POST("{id}/metro/trip")
    Call<ResponseBody> startMetroTrip(@Path("id") String id, @FieldMap Map<String, String> data);

    @FormUrlEncoded
    @POST("{id}/metro/trip/evaluation")
    Call<ResponseBody> evaluateMetroTrip(@Path("id") String id, @FieldMap Map<String, String> body);
}
