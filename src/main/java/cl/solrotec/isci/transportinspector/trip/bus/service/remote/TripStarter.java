/*
 * Requests a trip token for the bus's route and machine id and reports the outcome through
 * TripStarterCallback.
 */
package cl.solrotec.isci.transportinspector.trip.bus.service.remote;

import cl.solrotec.isci.transportinspector.api.trip.TripService;
import cl.solrotec.isci.transportinspector.model.Bus;
import cl.solrotec.isci.transportinspector.model.TokenResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TripStarter {
    private final TripStarterCallback callback;
    private Bus bus;

    public TripStarter(TripStarterCallback callback, Bus bus) {
        this.callback = callback;
        this.bus = bus;
    }

    /**
     * Asks the server for a token and stores it as the bus token; later senders use it as the
     * trip id.
     */
    public void start() {
        TripService tripService = new TripService();
        tripService.requestToken(bus.getRoute(), bus.getMachineId(), new Callback<TokenResponse>() {
            @Override
            public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
                // Retrofit gives a null body for error statuses, and the exception this causes is
                // reported as failure. So is any other exception thrown here, including one thrown
                // by onSuccess itself.
                try {
                    bus.setToken(response.body().getToken());
                    callback.onSuccess();
                } catch (Exception e) {
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure(Call<TokenResponse> call, Throwable t) {
                // Network errors arrive here, and the bus token is left unchanged.
                callback.onFailure();
            }
        });
    }

    public interface TripStarterCallback {
        void onSuccess();

        void onFailure();
    }
}
