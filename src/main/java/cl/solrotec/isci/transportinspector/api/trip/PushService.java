/*
 * Registers this device for push messages: registerDevice puts the cached installation id, the
 * given registration id and the fixed type "android" into a form map. It then enqueues the PushApi
 * call through a RequestTimer under the label "phone/push/registerDevice" and passes the caller's
 * callback through unchanged.
 */
package cl.solrotec.isci.transportinspector.api.trip;

import cl.solrotec.isci.transportinspector.api.RequestTimer;
import cl.solrotec.isci.transportinspector.api.RetrofitClient;
import cl.solrotec.isci.transportinspector.api.service.PushApi;
import cl.solrotec.isci.transportinspector.utils.InstallationId;

import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;

public class PushService {

    private final PushApi pushApi;

    public PushService() {
        // The API proxy is built once per service instance from the shared Retrofit client.
        pushApi = RetrofitClient.getInstance().create(PushApi.class);
    }

    public void registerDevice(String registrationId, Callback<ResponseBody> callback) {
        HashMap<String, String> postFields = new HashMap<>();
        postFields.put("phoneId", InstallationId.getCachedId());
        postFields.put("registrationId", registrationId);
        postFields.put("type", "android");

        Call<ResponseBody> call = pushApi.registerDevice(postFields);
        new RequestTimer().enqueueTimed(call, callback, "phone/push/registerDevice");
    }
}
