/*
 * Groups the events, bus predictions, alerts and route messages of one response into a Parcelable
 * container. Each getter replaces a null list with an empty one and stores it, so callers and
 * writeToParcel never see null. Lists can be null when Gson omits a field, or after
 * setEvents(null). The Parcel constructor reads the four typed lists in the order writeToParcel
 * writes them.
 */
package cl.solrotec.isci.transportinspector.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MainData implements Parcelable {

    public static final Creator<MainData> CREATOR = new Creator<MainData>() {
        @Override
        public MainData createFromParcel(Parcel in) {
            return new MainData(in);
        }

        @Override
        public MainData[] newArray(int size) {
            return new MainData[size];
        }
    };
    @SerializedName("events")
    private ArrayList<Event> events;
    @SerializedName("predictions")
    private ArrayList<Bus> predictions;
    @SerializedName("alerts")
    private ArrayList<Alert> alerts;
    @SerializedName("routeInfo")
    private ArrayList<ServiceMessage> routeInfo;

    /**
     * Starts with four empty lists, so an instance created here needs no null handling.
     */
    public MainData() {
        events = new ArrayList<>();
        predictions = new ArrayList<>();
        alerts = new ArrayList<>();
        routeInfo = new ArrayList<>();
    }

    protected MainData(Parcel in) {
        events = in.createTypedArrayList(Event.CREATOR);
        predictions = in.createTypedArrayList(Bus.CREATOR);
        alerts = in.createTypedArrayList(Alert.CREATOR);
        routeInfo = in.createTypedArrayList(ServiceMessage.CREATOR);
    }

    /**
     * Lazily stores an empty list, so later additions through the returned reference are kept.
     */
    public ArrayList<Alert> getAlerts() {
        if (alerts == null) {
            alerts = new ArrayList<>();
        }
        return alerts;
    }

    public ArrayList<Bus> getPredictions() {
        if (predictions == null) {
            predictions = new ArrayList<>();
        }
        return predictions;
    }

    public ArrayList<Event> getEvents() {
        if (events == null) {
            events = new ArrayList<>();
        }
        return events;
    }
    
    public ArrayList<ServiceMessage> getRouteInfo() {
        if (routeInfo == null) {
            routeInfo = new ArrayList<>();
        }
        return routeInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes through the getters, so a null field is parcelled as an empty list. The order
        // must match the Parcel constructor.
        dest.writeTypedList(getEvents());
        dest.writeTypedList(getPredictions());
        dest.writeTypedList(getAlerts());
        dest.writeTypedList(getRouteInfo());
    }

    /**
     * No copy is made; the caller's list becomes this object's list, and null is tolerated by
     * getEvents.
     */
    public void setEvents(ArrayList<Event> events) {
        this.events = events;
    }
}
