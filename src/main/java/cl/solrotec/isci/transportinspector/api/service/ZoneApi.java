package cl.solrotec.isci.transportinspector.api.service;

import cl.solrotec.isci.transportinspector.model.Region;
import cl.solrotec.isci.transportinspector.model.VersionInfo;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

/**
 * Zone endpoints that list zones, find the zone for a coordinate, associate a zone for push, and
 * fetch a GTFS version and download under the {id} segment.
 */
public interface ZoneApi {
    @GET("zones")
    Call<List<Region>> getZones();

    @GET("zones/search")
    Call<Region> searchZone(@Query("latitude") double latitude, @Query("longitude") double longitude);

    @GET("{id}/gtfs/download/1")
    @Streaming
    Call<ResponseBody> downloadGtfs(@Path("id") String id);

    @FormUrlEncoded
    @POST("{id}/push/associateZone")
    Call<ResponseBody> associateZone(@Path("id") String id, @FieldMap Map<String, String> body);

    @GET("{id}/gtfs/version/1")
    Call<VersionInfo> getGtfsVersion(@Path("id") String id);
}
