/*
 * Decides after each batch upload whether the trip should end. It goes by the server's status code
 * and, when the server stays undecided, by how far the batch is from the bus route. Counters
 * persist between calls, so the verdict depends on the sequence of responses, and a 200 resets all
 * of them.
 */
package cl.solrotec.isci.transportinspector.trip.bus.service;

import android.util.Log;

import cl.solrotec.isci.transportinspector.TranSappApplication;
import cl.solrotec.isci.transportinspector.database.GridShapeHelper;
import cl.solrotec.isci.transportinspector.model.Bus;

import java.util.List;

class BusStatusChecker {
  private int farCount = 0;
  private int decisionCount = 0;
  private int distanceMissCount = 0;
  private int notInVehicleCount = 0;

  private final GridShapeHelper locationSource;
  private final Bus bus;

  BusStatusChecker(Bus bus) {
    this.bus = bus;
    // Starting at 4 means five undecided responses, not nine, bring the decision to the phone.
    if (bus.getLabel().equals("DUMMYLPT")) decisionCount = 4;
    locationSource = new GridShapeHelper(TranSappApplication.getAppContext());
  }

  kotlin.Pair<Boolean, Integer> checkStatus(int serverCode, List<BusLocation> locations) {
    boolean finished = false;
    int flag;

    if (serverCode == 409) {
      Log.d("OnBusStatusChecker", "to far ++");
      farCount++;
      decisionCount = decisionCount > 0 ? decisionCount - 1 : 0;
    } else if (serverCode == 200) {
      Log.d("OnBusStatusChecker","ok");
      decisionCount = farCount = distanceMissCount = notInVehicleCount = 0;
    } else {
      Log.d("OnBusStatusChecker","unableToDecide ++");
      decisionCount++;
    }

    // This is checked before the decision count, so a fourth 409 without an intervening 200 ends
    // the trip even while the server is undecided.
    if (farCount > 3) {
      Log.d("OnBusStatusChecker", "user to far");
      return new kotlin.Pair<Boolean, Integer>(true, 2);
    } else if (!(decisionCount > 8)) {
      Log.d("OnBusStatusChecker", "server is deciding");
      return new kotlin.Pair<Boolean, Integer>(false, 2);
    }
    // after repeated undecided responses the phone checks the distance to the route itself
    Log.d("OnBusStatusChecker", "phone is deciding");

    double minDist = Double.MAX_VALUE;
    for (BusLocation next : locations) {
      // blockingGet holds the calling thread for each location until its distance arrives.
      final double new_dist = (double)locationSource.getDistanceToRoute(bus.getRoute(), bus.getDirection(), next).blockingGet();
      Log.d("OnBusStatusChecker", "distance: " + new_dist);
      if (minDist < new_dist) continue;
      minDist = new_dist;
    }
    Log.d("OnBusStatusChecker", "min distance: "+minDist);
    // An empty list leaves minDist at Double.MAX_VALUE, which counts as a miss.
    if (minDist > 500.0) {
      Log.d("OnBusStatusChecker","to far from route");
      distanceMissCount++;
    } else {
      distanceMissCount = distanceMissCount > 0 ? distanceMissCount - 1 : 0;
    }

    Log.d("OnBusStatusChecker", "to far: " + distanceMissCount + ", not in vehicle: " + notInVehicleCount);

    // Each near result takes back one miss, so four misses in a row bring the count to 4 and end
    // the trip.
    if (distanceMissCount > 3) {
      flag = 1;
      finished = true;
    } else {
        flag = 1;
    }
    return new kotlin.Pair<Boolean, Integer>(finished, flag);
  }

}
