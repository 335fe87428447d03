package cl.solrotec.isci.transportinspector.api.service;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Registers a device by posting the map's entries as form fields, with no {id} path segment.
 */
public interface PushApi {
    @FormUrlEncoded
    @POST("push/registerDevice")
    Call<ResponseBody> registerDevice(@FieldMap Map<String, String> body);
}
