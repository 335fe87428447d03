package cl.solrotec.isci.transportinspector.api.service;

import cl.solrotec.isci.transportinspector.model.RankingResponse;
import cl.solrotec.isci.transportinspector.model.StatusResponse;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * User endpoints with no {id} segment: a ranking lookup by query, and form POSTs for sign-in,
 * login, logout and settings.
 */
public interface UserApi {
    /**
     * userId and sessionToken travel as URL query parameters, not in a request body.
     */
    @GET("user/ranking")
    Call<RankingResponse> getRanking(@Query("userId") String userId, @Query("sessionToken") String sessionToken);

    @FormUrlEncoded
    @POST("user/signIn")
    Call<ResponseBody> signIn(@FieldMap Map<String, String> body);

    @FormUrlEncoded
    @POST("user/logout")
    Call<ResponseBody> logout(@FieldMap Map<String, String> body);

    @FormUrlEncoded
    @POST("user/login")
    Call<ResponseBody> login(@FieldMap Map<String, String> body);

    /**
     * Only the settings POST is parsed, into a StatusResponse; the other POSTs return raw bodies.
     */
    @FormUrlEncoded
    @POST("user/setting")
    Call<StatusResponse> saveSettings(@FieldMap Map<String, String> body);
}
