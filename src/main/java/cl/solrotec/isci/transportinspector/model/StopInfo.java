/*
 * Summarizes a stop: its code, display name, event and alert counts, and prediction strings. The
 * getters treat null counts as 0, and a null disable flag as enabled, for instances whose fields
 * were never set. The code-and-name constructor makes a placeholder with zero counts and
 * predictions disabled, so getPredictions returns null for it. dbStop is neither serialized nor
 * parcelled.
 */
package cl.solrotec.isci.transportinspector.model;

import android.os.Parcel;
import android.os.Parcelable;

import cl.solrotec.isci.transportinspector.database.room.model.Stop;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class StopInfo implements Parcelable {
    public static final Creator<StopInfo> CREATOR = new Creator<StopInfo>() {
        @Override
        public StopInfo createFromParcel(Parcel in) {
            return new StopInfo(in);
        }

        @Override
        public StopInfo[] newArray(int size) {
            return new StopInfo[size];
        }
    };
    @SerializedName("predictions")
    private ArrayList<String> predictionList = new ArrayList<>();
    @SerializedName("code")
    private String code;
    @SerializedName("eventNumber")
    private Integer eventNumber;
    @SerializedName("alertNumber")
    private Integer alertNumber;

    /**
     * When true, getPredictions returns null instead of the list.
     */
    private Boolean predictionsDisabled = false;
    public String name = "";
    public Stop dbStop;


    /**
     * Placeholder with zero counts and an empty prediction list that is hidden by
     * predictionsDisabled.
     */
    public StopInfo(String code, String name) {
        this.code = code;
        this.name = name;
        eventNumber = 0;
        alertNumber = 0;
        predictionList = new ArrayList<>();
        predictionsDisabled = true;
    }

    /**
     * Order matches writeToParcel. Counts come back as 0 rather than null, and the flag is stored
     * as 1 or 0.
     */
    protected StopInfo(Parcel in) {
        code = in.readString();
        name = in.readString();
        eventNumber = in.readInt();
        alertNumber = in.readInt();
        predictionList = new ArrayList<>();
        in.readStringList(predictionList);
        predictionsDisabled = in.readInt() == 1;
    }

    public Integer getAlertNumber() {
        return alertNumber == null ? 0 : alertNumber;
    }

    public String getCode() {
        return code;
    }

    public Integer getEventNumber() {
        return eventNumber == null ? 0 : eventNumber;
    }

    /**
     * Returns null only when predictionsDisabled is true; null or false both expose the list.
     */
    public List<String> getPredictions() {
        if (predictionsDisabled == null || !predictionsDisabled) {
            return predictionList;
        } else {
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(name);
        // Uses the getters because writeInt cannot take a null Integer; null counts are parcelled
        // as 0.
        dest.writeInt(getEventNumber());
        dest.writeInt(getAlertNumber());
        dest.writeStringList(predictionList);
        dest.writeInt(predictionsDisabled != null && predictionsDisabled ? 1 : 0);
    }
}
