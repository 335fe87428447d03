package cl.solrotec.isci.transportinspector.trip.bus.service.remote;

import m.j0;

import cl.solrotec.isci.transportinspector.api.trip.TripService;
import cl.solrotec.isci.transportinspector.model.Bus;

import retrofit2.d;
import retrofit2.f;
import retrofit2.s;

public class TripEndReporter {
    private int attempts = 0;
    private f<j0> callback;

    private void endTrip(final TripService tripService, final Bus bus, String reason, String detail) {
        tripService.endRoute(bus.getDisplayName(), reason, detail, callback);
    }

    /**
     * Does nothing when there is no bus or its display name is null or empty, since that name
     * identifies the trip.
     */
    public void report(final Bus bus, final int reason, String detail) {
        if (bus == null || bus.getDisplayName() == null ||
            bus.getDisplayName().equals("")) return;

        // Reason codes: 0 user, 1 phone_far_away, 2 server; any other value is reported as
        // destination.
        String reasonName = "destination";
        if (reason == 2) reasonName = "server";
        else if (reason == 0) reasonName = "user";
        else if (reason == 1) reasonName = "phone_far_away";

        final TripService tripService = new TripService();
        final String reasonLabel = reasonName;

        // The callback is created again on every report, but the attempts counter is never reset,
        // so retries are shared across reports.
        this.callback = new f<j0>() {
            @Override
            public void a(d<j0> call, s<j0> response) {
            }

            @Override
            public void a(d<j0> call, Throwable t) {
                // retry up to three times
                attempts++;
                // A failed request is retried until the fourth failure, so at most four requests
                // are made per reporter.
                if (attempts > 3) return;
                endTrip(tripService, bus, reasonLabel, detail);
            }
        };
        endTrip(tripService, bus, reasonName, detail);
    }
}
