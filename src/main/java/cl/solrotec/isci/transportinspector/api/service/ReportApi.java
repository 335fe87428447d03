package cl.solrotec.isci.transportinspector.api.service;

import cl.solrotec.isci.transportinspector.model.StatusResponse;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Form POST endpoints for reporting an event at a bus stop or on a bus and for registering a
 * report, each sending the map's entries under the caller's {id} segment.
 */
public interface ReportApi {
    @FormUrlEncoded
    @POST("{id}/reportEventBusStop")
    Call<ResponseBody> reportEventBusStop(@Path("id") String id, @FieldMap Map<String, String> body);

    @FormUrlEncoded
    @POST("{id}/reportEventBus")
    Call<ResponseBody> reportEventBus(@Path("id") String id, @FieldMap Map<String, String> body);

    /**
     * Only this route has its reply parsed, into a StatusResponse.
     */
    @FormUrlEncoded
    @POST("{id}/registerReport")
    Call<StatusResponse> registerReport(@Path("id") String id, @FieldMap Map<String, String> body);
}
