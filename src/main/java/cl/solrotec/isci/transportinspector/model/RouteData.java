/*
 * Holds the vehicles and stops of a route, filled by Gson from "machines" and "stops" or rebuilt
 * from a Parcel. The getters return the stored lists directly, with no empty-list fallback. The
 * Parcel constructor reads in the order writeToParcel writes.
 */
package cl.solrotec.isci.transportinspector.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class RouteData implements Parcelable {
    public static final Creator<RouteData> CREATOR = new Creator<RouteData>() {
        @Override
        public RouteData createFromParcel(Parcel in) {
            return new RouteData(in);
        }

        @Override
        public RouteData[] newArray(int size) {
            return new RouteData[size];
        }
    };
    @SerializedName("machines")
    private ArrayList<VehicleStatus> machines;
    @SerializedName("stops")
    private ArrayList<StopInfo> stops;

    protected RouteData(Parcel in) {
        machines = in.createTypedArrayList(VehicleStatus.CREATOR);
        stops = in.createTypedArrayList(StopInfo.CREATOR);
    }

    public ArrayList<VehicleStatus> getMachines() {
        return machines;
    }

    public ArrayList<StopInfo> getStops() {
        return stops;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(machines);
        dest.writeTypedList(stops);
    }
}
