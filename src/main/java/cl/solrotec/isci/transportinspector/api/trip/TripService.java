/*
 * Wraps the trip endpoints: requestToken asks for a token for a route and bus, setDirection and
 * endRoute send data for a trip token, and evaluateTrip sends a grade for one. Each method builds
 * a form map, reads the current zone id at call time and enqueues the request through a
 * RequestTimer with a fixed label. The first three pass the raw Retrofit result to the caller.
 * evaluateTrip turns the reply into a message string for a ResponseCallback.
 */
package cl.solrotec.isci.transportinspector.api.trip;

import android.location.Location;
import android.util.Log;

import cl.solrotec.isci.transportinspector.R;
import cl.solrotec.isci.transportinspector.TranSappApplication;
import cl.solrotec.isci.transportinspector.account.AccountManager;
import cl.solrotec.isci.transportinspector.api.RequestTimer;
import cl.solrotec.isci.transportinspector.api.ResponseCallback;
import cl.solrotec.isci.transportinspector.api.RetrofitClient;
import cl.solrotec.isci.transportinspector.api.service.TripApi;
import cl.solrotec.isci.transportinspector.cityChange.ZoneManager;
import cl.solrotec.isci.transportinspector.model.TokenResponse;
import cl.solrotec.isci.transportinspector.location.LastLocationStore;
import cl.solrotec.isci.transportinspector.utils.InstallationId;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TripService {

    private final TripApi tripApi;

    public TripService() {
        tripApi = RetrofitClient.getInstance().create(TripApi.class);
    }

    /**
     * Sends the installation id, bus machine id and route, plus session fields when logged in.
     * Coordinates are added only when a last location exists; without one, the request goes out
     * with no latitude or longitude.
     */
    public void requestToken(String route, String busId, Callback<TokenResponse> callback) {
        HashMap<String, String> postFields = new HashMap<>();
        postFields.put("phoneId", InstallationId.getCachedId());
        postFields.put("machineId", busId);
        postFields.put("route", route);

        Location location = LastLocationStore.getInstance().getLastLocation();

        // When logged in, "userId" carries the session name and "sessionToken" the user's token,
        // the same pairing every service in this package sends.
        if(AccountManager.isLoggedIn()) {
            postFields.put("userId", AccountManager.getCurrentAccount().getSessionName());
            postFields.put("sessionToken", AccountManager.getCurrentAccount().getUserToken());
        }

        if (location != null) {
            // String.valueOf gives the double's default text, for example "-33.45".
            postFields.put("latitude", String.valueOf(location.getLatitude()));
            postFields.put("longitude", String.valueOf(location.getLongitude()));
        }
        String zoneID = ZoneManager.getInstance().getCurrentZoneId();
        Call<TokenResponse> call = tripApi.requestToken(zoneID, postFields);
        new RequestTimer().enqueueTimed(call, callback, "android/requestToken/v2");
    }

    /**
     * Sends only the token and direction; no device or session fields are included.
     */
    public void setDirection(String token, String direction, Callback<ResponseBody> callback) {
        HashMap<String, String> postFields = new HashMap<>();
        postFields.put("token", token);
        postFields.put("direction", direction);
        String zoneID = ZoneManager.getInstance().getCurrentZoneId();
        Call<ResponseBody> call = tripApi.setDirection(zoneID, postFields);
        new RequestTimer().enqueueTimed(call, callback, "android/setDirection");
    }

    /**
     * Sends the token, purge cause and destination exactly as given, with no session fields; the
     * two Log.d calls only trace the values.
     */
    public void endRoute(String token, String cause, String destination, Callback<ResponseBody> callback) {
        HashMap<String, String> postFields = new HashMap<>();

        Log.d("endRoute purgeCause", cause);
        Log.d("endRoute destination", destination);

        postFields.put("token", token);
        postFields.put("purgeCause", cause);
        postFields.put("destination", destination);
        String zoneID = ZoneManager.getInstance().getCurrentZoneId();
        Call<ResponseBody> call = tripApi.endRoute(zoneID, postFields);

        new RequestTimer().enqueueTimed(call, callback, "android/endRoute");
    }

    /**
     * The grade is sent as decimal text, so 4 becomes "4", along with the session fields when
     * logged in.
     */
    public void evaluateTrip(String token, int grade, final ResponseCallback<String> callback) {
        HashMap<String, String> postFields = new HashMap<>();
        // This check only logs; the request is still built and sent with whatever token was
        // passed.
        if (token == null || token.isEmpty()) Log.d("evaluateTrip", "null token");
        Log.d("evaluateTrip token", token);
        Log.d("evaluateTrip direction", "" + grade);

        postFields.put("token", token);
        postFields.put("evaluation", String.format(Locale.getDefault(), "%d", grade));

        if(AccountManager.isLoggedIn()) {
            postFields.put("userId", AccountManager.getCurrentAccount().getSessionName());
            postFields.put("sessionToken", AccountManager.getCurrentAccount().getUserToken());
        }
        String zoneID = ZoneManager.getInstance().getCurrentZoneId();
        Call<ResponseBody> call = tripApi.evaluateTrip(zoneID, postFields);
        new RequestTimer().enqueueTimed(call,
                new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // The message defaults to the plain evaluation text. A missing body, an
                        // unreadable body or bad JSON is swallowed and leaves that default, so
                        // onResponse runs for any reply that arrives.
                        String message = TranSappApplication.getAppContext().getString(R.string.evaluation_response);
                        try {
                            if (response.body() == null) throw new IOException("empty body");
                            JSONObject responseJson = new JSONObject(response.body().string());
                            // The whole reply object goes to updateScore, unlike the vote reply
                            // where only its "gamificationData" member is passed; only a positive
                            // total switches to the score message.
                            long totalScore = AccountManager.updateScore(responseJson);
                            if (totalScore > 0) {
                                message = TranSappApplication.getAppContext().getString(R.string.evaluation_response_event_score, totalScore);
                            }
                        } catch (JSONException | IOException e) {
                            /* ignore*/
                        }
                        callback.onResponse(message);
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // Only failures to get a reply at all reach onFailure here.
                        callback.onFailure();
                    }
                }, "android/evaluateTrip");
    }
}
