/*
 * Wraps a user's global ranking position as a single int, filled by Gson from "globalPosition" or
 * passed through a Parcel.
 */
package cl.solrotec.isci.transportinspector.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class GlobalPosition implements Parcelable {
    public static final Creator<GlobalPosition> CREATOR = new Creator<GlobalPosition>() {
        @Override
        public GlobalPosition createFromParcel(Parcel in) {
            return new GlobalPosition(in);
        }

        @Override
        public GlobalPosition[] newArray(int size) {
            return new GlobalPosition[size];
        }
    };
    @SerializedName("globalPosition")
    private int globalPosition;

    public GlobalPosition(int position){
        globalPosition = position;
    }

    public int getGlobalPosition() {
        return globalPosition;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(globalPosition);
    }

    /**
     * Reads back the single int written by writeToParcel.
     */
    protected GlobalPosition(Parcel in) {
        globalPosition = in.readInt();
    }
}
