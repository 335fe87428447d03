/*
 * Tells the server a trip has ended, mapping a numeric reason to a label and sending it with the
 * bus token. Failed requests are sent again with the same arguments through a callback kept in a
 * field.
 */
package cl.solrotec.isci.transportinspector.trip.bus.service.remote;

import cl.solrotec.isci.transportinspector.api.trip.TripService;
import cl.solrotec.isci.transportinspector.model.Bus;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TripEndReporter {
    private int attempts = 0;
    private Callback<ResponseBody> callback;

    private void endTrip(final TripService tripService, final Bus bus, String reason, String detail) {
        tripService.endRoute(bus.getToken(), reason, detail, callback);
    }

    /**
     * Does nothing when there is no bus or its token is null or empty, since the token identifies
     * the trip.
     */
    public void report(final Bus bus, final int reason, String detail) {
        if (bus == null || bus.getToken() == null ||
            bus.getToken().equals("")) return;

        String reasonName = "destination";
        // Codes 2, 0 and 1 map to server, user and phone_far_away; any other value, such as 3,
        // reports destination.
        if (reason == 2) reasonName = "server";
        else if (reason == 0) reasonName = "user";
        else if (reason == 1) reasonName = "phone_far_away";

        final TripService tripService = new TripService();
        final String reasonLabel = reasonName;

        this.callback = new Callback<ResponseBody>() {
            // Any HTTP response, error statuses included, ends reporting without another request.
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            // attempts counts failures per reporter instance, so the first request plus three
            // retries makes at most four requests.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // retry up to three times
                attempts++;
                if (attempts > 3) return;
                endTrip(tripService, bus, reasonLabel, detail);
            }
        };
        endTrip(tripService, bus, reasonName, detail);
    }
}
