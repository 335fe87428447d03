package cl.solrotec.isci.transportinspector.api.service;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Posts a trajectory as form fields taken from the map and returns the raw, unparsed response
 * body.
 */
public interface TrajectoryApi {
    @FormUrlEncoded
    @POST("{id}/sendTrajectory")
    Call<ResponseBody> sendTrajectory(@Path("id") String id, @FieldMap Map<String, String> body);
}
