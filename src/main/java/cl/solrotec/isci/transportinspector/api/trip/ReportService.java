/*
 * Submits user reports and trip event votes to the server, each as a form map holding the cached
 * installation id, the last known location and, when logged in, the session name and token, with
 * the current zone id passed as its own argument. registerReport sends a text report with an
 * optional image at once. voteForStop and voteForBus only build an EventVote through submitVote;
 * the caller then picks confirm or decline and calls sendVote. A vote goes out only when no active
 * cooldown exists for its event and service key, and after a reply parses fully saveEvents stores
 * cooldowns for every code of the event.
 */
package cl.solrotec.isci.transportinspector.api.trip;

import android.location.Location;

import cl.solrotec.isci.transportinspector.R;
import cl.solrotec.isci.transportinspector.TranSappApplication;
import cl.solrotec.isci.transportinspector.account.AccountManager;
import cl.solrotec.isci.transportinspector.api.RequestTimer;
import cl.solrotec.isci.transportinspector.api.ResponseCallback;
import cl.solrotec.isci.transportinspector.api.RetrofitClient;
import cl.solrotec.isci.transportinspector.api.service.ReportApi;
import cl.solrotec.isci.transportinspector.avatar.JsonProvider;
import cl.solrotec.isci.transportinspector.cityChange.ZoneManager;
import cl.solrotec.isci.transportinspector.cooldown.CooldownController;
import cl.solrotec.isci.transportinspector.cooldown.ReportCooldown;
import cl.solrotec.isci.transportinspector.model.Bus;
import cl.solrotec.isci.transportinspector.model.Event;
import cl.solrotec.isci.transportinspector.model.StatusResponse;
import cl.solrotec.isci.transportinspector.database.room.model.Stop;
import cl.solrotec.isci.transportinspector.location.LastLocationStore;
import cl.solrotec.isci.transportinspector.utils.InstallationId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReportService {

    private final ReportApi reportApi;

    public ReportService() {
        reportApi = RetrofitClient.getInstance().create(ReportApi.class);
    }

    /**
     * The provider's report JSON gets a "locationUser" object added, with each coordinate stored
     * as the text "/" followed by the number, for example "/-33.45"; a JSONException there is only
     * printed and the report is still sent.
     */
    public void registerReport(String reportText, String image, String imgExtension,
                               JsonProvider reportInfoProvider, Callback<StatusResponse> callback) {
        HashMap<String, String> postFields = new HashMap<>();

        JSONObject jsonReportInfo = reportInfoProvider.toJson();

        JSONObject jsonLocationInfo = new JSONObject();
        Location location = LastLocationStore.getInstance().getLastLocation();
        String latitude = "/" + location.getLatitude();
        String longitude = "/" + location.getLongitude();
        try {
            jsonLocationInfo.put("latitude", latitude);
            jsonLocationInfo.put("longitude", longitude);
            jsonReportInfo.put("locationUser", jsonLocationInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        postFields.put("phoneId", InstallationId.getCachedId());
        postFields.put("text", reportText);
        postFields.put("reportInfo", jsonReportInfo.toString());
        // "img" and "ext" are put in both branches, so the server receives both keys even without
        // an image, as empty strings.
        if (image != null) {
            postFields.put("img", image);
            postFields.put("ext", imgExtension);
        } else {
            postFields.put("img", "");
            postFields.put("ext", "");
        }
        // Session fields are added only for a logged-in account; anonymous reports carry just the
        // installation id.
        if (AccountManager.isLoggedIn()) {
            postFields.put("userId", AccountManager.getCurrentAccount().getSessionName());
            postFields.put("sessionToken", AccountManager.getCurrentAccount().getUserToken());
        }

        // The zone id is read at send time and passed as a separate call argument, not inside the
        // form map.
        String zoneID = ZoneManager.getInstance().getCurrentZoneId();
        Call<StatusResponse> call = reportApi.registerReport(zoneID, postFields);
        new RequestTimer().enqueueTimed(call, callback, "android/registerReport/v2");
    }

    /**
     * Builds a vote for an event at a stop; a null line becomes "" in both the "service" field and
     * the service key, so a stop shown as "PA1" with no line gets the key "PA1|".
     */
    public EventVote voteForStop(final Event availableEvent, Stop destination, String line,
                                 EventCallback<TripEventResult> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("stopCode", destination.getDisplayName());
        params.put("service", line == null ? "" : line);
        // The factory defers building the Call until sendVote, so the zone id is read when the
        // vote is sent rather than when it is created.
        EventVote eventVote = submitVote(
            new VoteCallFactory() {
                @Override
                public Call<ResponseBody> request(HashMap<String, String> params) {
                    String zoneID = ZoneManager.getInstance().getCurrentZoneId();
                    return reportApi.reportEventBusStop(zoneID, params);
                }
            },
            params,
            availableEvent,
            callback
        );
        // The service key must be set before sendVote, because isAlreadyVoted and saveEvents join
        // it with event codes to form cooldown keys.
        eventVote.setServiceKey(
                String.format(
                        "%s|%s",
                        destination.getDisplayName(),
                        line == null ? "" : line
                )
        );
        return eventVote;
    }

    /**
     * Same flow as voteForStop but for a bus: "machineId" and "service" come from the bus, and the
     * service key is "machineId|route".
     */
    public EventVote voteForBus(final Event availableEvent, Bus destination, EventCallback<TripEventResult> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("machineId", destination.getMachineId());
        params.put("service", destination.getRoute());
        EventVote eventVote = submitVote(
            new VoteCallFactory() {
                @Override
                public Call<ResponseBody> request(HashMap<String, String> params) {
                    String zoneID = ZoneManager.getInstance().getCurrentZoneId();
                    return reportApi.reportEventBus(zoneID, params);
                }
            },
            params,
            availableEvent,
            callback
        );
        eventVote.setServiceKey(
                String.format(
                        "%s|%s",
                        destination.getMachineId(),
                        destination.getRoute()
                )
        );
        return eventVote;
    }

    /**
     * Adds the coordinates (default double text via %s), the event code, the installation id and
     * the session fields into the caller's map; EventVote keeps that same map and later adds
     * "vote" to it.
     */
    private EventVote submitVote(VoteCallFactory callFactory, HashMap<String, String> params,
                                 Event event, EventCallback<TripEventResult> callback) {
        Location location = LastLocationStore.getInstance().getLastLocation();
        String latitude = String.format("%s", location.getLatitude());
        String longitude = String.format("%s", location.getLongitude());
        params.put("latitude", latitude);
        params.put("longitude", longitude);

        params.put("eventId", event.getEventCode());
        params.put("phoneId", InstallationId.getCachedId());
        if(AccountManager.isLoggedIn()) {
            params.put("userId", AccountManager.getCurrentAccount().getSessionName());
            params.put("sessionToken", AccountManager.getCurrentAccount().getUserToken());
        }
        return new EventVote(callFactory, event, params, callback);
    }

    /**
     * One pending vote: the vote starts as "confirm", while voteToken and serviceKey stay null
     * until their setters run; voteToken is only echoed back in the TripEventResult.
     */
    public class EventVote {
        private final VoteCallFactory requestFactory;
        private String voteToken;
        private String serviceKey;
        public final Event event;
        /**
         * Because of this default, calling sendVote without confirmVote or declineVote sends
         * "confirm".
         */
        private String vote = "confirm";
        private HashMap<String, String> params;
        private EventCallback<TripEventResult> callback;
        public EventVote(VoteCallFactory callFactory, Event event, HashMap<String, String> params,
                  EventCallback<TripEventResult> callback) {
            this.params = params;
            this.callback = callback;
            this.event = event;
            this.requestFactory = callFactory;
        }

        /**
         * Cooldown keys join each code with the service key; with codes "x" and "y", event code
         * "y", key "PA1|" and a declined vote, it stores "x|PA1|" with 0 and "y|PA1|" with 2.
         */
        private void saveEvents() {
            List<ReportCooldown> cooldowns = new ArrayList<>();
            for (String code : event.getCodes()) {
                // the voted event gets 1 when confirmed and 2 when declined, the other codes 0
                int status = 0;
                if (code.equals(event.getEventCode())) {
                    status = vote.equals("confirm") ? 1 : 2;
                }
                ReportCooldown cd = new ReportCooldown(String.format("%s|%s", code, serviceKey), status);
                cooldowns.add(cd);
            }
            CooldownController.saveCooldowns(cooldowns);
        }

        public void confirmVote() {
            vote = "confirm";
        }

        public void declineVote() {
            vote = "decline";
        }

        void setServiceKey(String serviceKey) {
            this.serviceKey = serviceKey;
        }

        /**
         * "vote" is written into params before the Call is built so the request carries the latest
         * choice. When already voted, the Call is built but never enqueued, and onMessage receives
         * the event code instead. Any exception while reading or parsing the reply, including a
         * null body, ends in onFailure; the request URL serves as the timer label.
         */
        public void sendVote() {
            params.put("vote", vote);
            Call<ResponseBody> call = requestFactory.request(params);
            if (isAlreadyVoted()) {
                this.callback.onMessage(event.getEventCode());
            } else {
                new RequestTimer().enqueueTimed(call, new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            String body = response.body().string();
                            callback.onResponse(parseResponse(body, voteToken,
                                    event.getEventCode()));
                        } catch (Exception e) {
                            callback.onFailure();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        callback.onFailure();
                    }
                }, call.request().url().toString());
            }
        }

        /**
         * The message starts as the plain success text and switches to the score variant only when
         * updateScore returns more than zero. A JSONException stops parsing where it occurs and
         * skips saveEvents, but a result is still returned with any events parsed before it.
         */
        TripEventResult parseResponse(String response, String voteToken, String eventCode) {
            ArrayList<Event> events = new ArrayList<>();
            String message = TranSappApplication.getAppContext().getString(R.string.success_response_event);
            try {
                JSONObject responseJson = new JSONObject(response);
                long totalScore = AccountManager.updateScore(responseJson.getJSONObject("gamificationData"));
                if (totalScore > 0) {
                    message = TranSappApplication.getAppContext().getString(R.string.success_response_event_score, totalScore);
                }
                JSONArray eventArray = responseJson.getJSONArray("events");
                for (int i = 0; i < eventArray.length(); i++) {
                    events.add(new Event(eventArray.getJSONObject(i)));
                }
                // Cooldowns are saved only after both the score and the event list parse without
                // error.
                saveEvents();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new TripEventResult(voteToken, events, message, eventCode);
        }

        public void setVoteToken(String eventVoteToken) {
            this.voteToken = eventVoteToken;
        }

        /**
         * Looks up the cooldown stored under event.getCode() joined with the service key and
         * reports whether it is active.
         */
        boolean isAlreadyVoted() {
            ReportCooldown cooldown = CooldownController.loadCooldown(String.format("%s|%s",
                    event.getCode(), serviceKey));
            return cooldown.isActive();
        }
    }

    /**
     * Immutable result passed to EventCallback.onResponse: the vote token set on the EventVote,
     * the events from the reply, the user-facing message and the voted event code.
     */
    public class TripEventResult {
        public final String voteToken;
        public final ArrayList<Event> events;
        public final String message;
        public final String eventCode;
        TripEventResult(String token, ArrayList<Event> events, String message, String eventCode) {
            this.voteToken = token;
            this.events = events;
            this.message = message;
            this.eventCode = eventCode;
        }
    }

    /**
     * Builds the Retrofit call from a finished parameter map, so EventVote can send to either the
     * stop or the bus endpoint without knowing which.
     */
    public interface VoteCallFactory {
        Call<ResponseBody> request(HashMap<String, String> params);
    }

    /**
     * onMessage is how sendVote reports an already-voted event, by its code, instead of sending a
     * request.
     */
    public interface EventCallback<ResponseType> extends ResponseCallback<ResponseType> {
        void onMessage(String message);
    }
}
