/*
 * Buffers bus locations and uploads them in batches under the bus token: once at start, then from
 * a timer every 30 seconds, and once more at stop. Each upload's status code and batch are passed
 * to the LocationsListener. A network failure is reported as code 0 with the last batch sent.
 */
package cl.solrotec.isci.transportinspector.trip.bus.service;

import android.util.Log;
import android.util.Pair;

import cl.solrotec.isci.transportinspector.api.ResponseCallback;
import cl.solrotec.isci.transportinspector.api.ServerStatus;
import cl.solrotec.isci.transportinspector.api.trip.TrajectoryService;
import cl.solrotec.isci.transportinspector.model.Bus;
import cl.solrotec.isci.transportinspector.utils.AdUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Collects locations and sends them in batches every 30 seconds under the trip id taken from the
 * bus token.
 */
public class StateLocationSender {

    private ArrayList<BusLocation> locations = new ArrayList<BusLocation>();
    private Timer timer = null;
    private String tripId;
    private ResponseCallback<Pair<Integer, List<BusLocation>>> callback;
    private LocationsListener listener;
    /**
     * Holds the last batch handed to the service, because onFailure has to report it and the
     * failure callback carries no data.
     */
    private List<BusLocation> sentLocations;

    public StateLocationSender(Bus bus, LocationsListener security) {
        tripId = bus.getToken();
        listener = security;
        callback = new CallbackHandler();
    }

    public interface LocationsListener {
        void onLocationsSent(int serverCode, List<BusLocation> locations);
    }

    private void sendPending() {
        List<BusLocation> batch;
        // Copying and clearing under the lock lets addLocation keep running during the upload, and
        // locations added afterwards go into the next batch.
        synchronized (locations) {
            // An empty buffer sends nothing and leaves sentLocations unchanged.
            if (locations.isEmpty()) return;
            Log.d("StateLocationSender", "size: " + locations.size());
            batch = AdUtils.copyList(locations);
            locations.clear();
        }
        sentLocations = batch;
        new TrajectoryService().sendTrajectory(tripId, batch, callback);
    }

    private Timer createTimer() {
        return new Timer();
    }

    public void stop() {
        Log.d("StateLocationSender", "stopSender");
        // Flushes what is still buffered first, so locations added since the last tick are not
        // lost.
        sendPending();
        if (timer != null) timer.cancel();
    }

    public void addLocation(BusLocation newLastLocation) {
        storeLocation(newLastLocation);
    }

    public void start() {
        long send_interval_millis = 30000L;
        // Sends anything buffered before start right away instead of waiting for the first
        // 30-second tick.
        sendPending();
        scheduleSend(send_interval_millis);

    }

    private void scheduleSend(final long delay) {
        if(timer == null) {
            timer = createTimer();
        }
        // Each task runs once and schedules the next after its sendPending call returns, so ticks
        // are spaced 30 seconds apart. Cancelling the timer in stop ends the chain.
        class SendTask extends TimerTask {
            @Override
            public void run() {
                Log.d("StateLocationSender", "timeToSend");
                sendPending();
                scheduleSend(delay);
            }
        }

        timer.schedule(new SendTask(), delay);
    }

    private void storeLocation(BusLocation newLocation) {
        synchronized (locations) {
            locations.add(newLocation);
        }
    }

    class CallbackHandler implements ResponseCallback<Pair<Integer, List<BusLocation>>> {
        @Override
        public void onResponse(Pair<Integer, List<BusLocation>> result) {
            // Forwards the server code and the batch that the service returned with it.
            Log.d("StateLocationSender", new ServerStatus(result.first).getMessage());
            listener.onLocationsSent(result.first, result.second);
        }

        @Override
        public void onFailure() {
            Log.d("StateLocationSender", "onFailure");
            listener.onLocationsSent(0, sentLocations);
        }
    }

}
