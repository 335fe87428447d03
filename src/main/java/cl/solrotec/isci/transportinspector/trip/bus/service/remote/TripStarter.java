package cl.solrotec.isci.transportinspector.trip.bus.service.remote;

import cl.solrotec.isci.transportinspector.api.trip.TripService;
import cl.solrotec.isci.transportinspector.model.Bus;
import cl.solrotec.isci.transportinspector.model.TokenResponse;

import retrofit2.d;
import retrofit2.f;
import retrofit2.s;

public class TripStarter {
    private final TripStarterCallback callback;
    private Bus bus;

    public TripStarter(TripStarterCallback callback, Bus bus) {
        this.callback = callback;
        this.bus = bus;
    }

    /**
     * Asks the server for a token and stores it as the bus display name; later senders use that
     * name as the trip id.
     */
    public void start() {
        TripService tripService = new TripService();
        tripService.requestToken(bus.getRoute(), bus.getMachineId(), new f<TokenResponse>() {
            @Override
            public void a(d<TokenResponse> call, s<TokenResponse> response) {
                // A missing body or token throws here, and that is reported as a failure instead
                // of crashing.
                try {
                    bus.setDisplayName(response.a().getToken());
                    callback.onSuccess();
                } catch (Exception e) {
                    callback.onFailure();
                }
            }

            @Override
            public void a(d<TokenResponse> call, Throwable t) {
                callback.onFailure();
            }
        });
    }

    public interface TripStarterCallback {
        void onSuccess();

        void onFailure();
    }
}
