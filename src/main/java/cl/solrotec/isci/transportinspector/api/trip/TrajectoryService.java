/*
 * Uploads a batch of recorded bus positions for a trip token and reports the server's status back.
 * sendTrajectory turns each BusLocation into a pose with coordinates and a time offset. It posts
 * the poses with the token and any session fields for the current zone. handleTrajectoryResponse
 * then reads the reply's status, updates the score for accepted statuses and hands the caller the
 * same list it sent, paired with a status code.
 */
package cl.solrotec.isci.transportinspector.api.trip;

import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import cl.solrotec.isci.transportinspector.account.AccountManager;
import cl.solrotec.isci.transportinspector.api.RequestTimer;
import cl.solrotec.isci.transportinspector.api.ResponseCallback;
import cl.solrotec.isci.transportinspector.api.RetrofitClient;
import cl.solrotec.isci.transportinspector.api.service.TrajectoryApi;
import cl.solrotec.isci.transportinspector.cityChange.ZoneManager;
import cl.solrotec.isci.transportinspector.trip.bus.service.BusLocation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TrajectoryService {

    private final TrajectoryApi trajectoryApi;

    public TrajectoryService() {
        trajectoryApi = RetrofitClient.getInstance().create(TrajectoryApi.class);
    }

    public void sendTrajectory(
        String token,
        List<BusLocation> trajectories,
        final ResponseCallback<Pair<Integer, List<BusLocation>>> callback
    ) {
        JSONObject trajectory = new JSONObject();
        JSONArray poses = new JSONArray();
        // Taken once before the loop so every offset shares one reference; elapsedRealtimeNanos
        // counts from boot and does not jump with wall-clock changes.
        long now = SystemClock.elapsedRealtimeNanos();
        try {
            // For a point recorded 2.5 s before now, the offset is -2500000000 ns / 1000000 =
            // -2500 ms; long division truncates toward zero, so older points get larger negative
            // values.
            for (BusLocation point : trajectories) {
                JSONObject poseJson = new JSONObject();

                poseJson.put("latitude", point.getLatitude());
                poseJson.put("longitude", point.getLongitude());
                // delay relative to now, in milliseconds
                poseJson.put("timeDelay", (point.getElapsedRealtimeNanos() - now) / 1000000);
                // Every pose is labeled "vehicle".
                poseJson.put("inVehicleOrNot", "vehicle");
                poses.put(poseJson);
            }
            trajectory.put("poses", poses);
            Log.d("SendMultipleLocations", poses.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HashMap<String, String> postFields = new HashMap<>();

        postFields.put("token", token);
        postFields.put("trajectory", trajectory.toString());
        if (AccountManager.isLoggedIn()) {
            postFields.put("userId", AccountManager.getCurrentAccount().getSessionName());
            postFields.put("sessionToken", AccountManager.getCurrentAccount().getUserToken());
        }
        String zoneID = ZoneManager.getInstance().getCurrentZoneId();
        Call<ResponseBody> call = trajectoryApi.sendTrajectory(zoneID, postFields);
        // A null body or any exception while reading or handling the reply goes to onFailure
        // instead of onResponse.
        new RequestTimer().enqueueTimed(call, new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        handleTrajectoryResponse(response.body().string(), token, trajectories, callback);
                    } catch (Exception e) {
                        callback.onFailure();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    callback.onFailure();
                }
            },
            "android/sendTrajectory/v2"
        );
    }

    /**
     * Statuses 200, 409 and 410 update the score from "gamificationData"; other statuses skip that
     * step. The status goes to the callback unchanged, but if the reply is not valid JSON or a
     * needed field is missing, 1 is passed instead, even when the status itself was read.
     */
    private void handleTrajectoryResponse(String response, String token,
                                          List<BusLocation> trajectories,
                                          ResponseCallback<Pair<Integer, List<BusLocation>>> callback) {

        try {
            JSONObject jsonResponse = new JSONObject(response);
            int status = jsonResponse.getInt("status");
            switch (status) {
                case 200:
                case 409:
                case 410:
                    JSONObject gamification = jsonResponse.getJSONObject("gamificationData");
                    AccountManager.updateScore(gamification);
                    break;
                default:
                    Map<String, String> params = new HashMap<>();
                    int length = token.length();
                    params.put("token", token.substring(length - 20, length));
                    params.put("statusCode", status + "");
                    break;
            }
            callback.onResponse(Pair.create(status, trajectories));
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onResponse(Pair.create(1, trajectories)); // BAD JSON
        }
    }
}
