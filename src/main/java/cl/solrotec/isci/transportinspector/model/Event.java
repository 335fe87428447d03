/*
 * Models a reported event identified by an event code, with its name, description, timestamp,
 * confirm and decline counts, and the users who voted each way. It can be built from a report
 * type, a JSON object, explicit fields or a Parcel. Every path derives eventType from eventCode
 * through StopGroup. The icon is looked up in ReportCatalog, except in the Parcel path, which
 * restores it from the parcel. getIconResource repeats that lookup lazily while iconRes is still
 * 0, and the Parcel constructor must read fields in the order writeToParcel writes them.
 */
package cl.solrotec.isci.transportinspector.model;

import android.os.Parcel;
import android.os.Parcelable;

import cl.solrotec.isci.transportinspector.R;
import cl.solrotec.isci.transportinspector.TranSappApplication;
import cl.solrotec.isci.transportinspector.avatar.ReportCatalog;
import cl.solrotec.isci.transportinspector.servicesheet.stops.Stop;
import cl.solrotec.isci.transportinspector.servicesheet.stops.StopGroup;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event implements Parcelable {
    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };
    /**
     * Position of the creator's own vote inside confirmedVoteList; -1 means the event carries no
     * creator vote.
     */
    @SerializedName("creatorIndex")
    private int creatorIndex = -1;
    @SerializedName("declinedVoteList")
    private ArrayList<UserProfile> declinedVoteList = new ArrayList<>();
    @SerializedName("confirmedVoteList")
    private ArrayList<UserProfile> confirmedVoteList = new ArrayList<>();
    @SerializedName("eventcode")
    private String eventCode;
    @SerializedName("name")
    private String name;
    @SerializedName("description")
    private String description;
    @SerializedName("timeStamp")
    private String timeStamp;
    @SerializedName("eventConfirm")
    private int eventConfirm;
    @SerializedName("eventDecline")
    private int eventDecline;
    /**
     * iconRes and eventType have no serialized names; both are derived from eventCode rather than
     * read from JSON.
     */
    private int iconRes;
    private StopGroup eventType;

    /**
     * Reads in exactly the order writeToParcel writes. eventType is not parcelled, so it is
     * recomputed from the code that was just read.
     */
    protected Event(Parcel in) {
        eventCode = in.readString();
        eventType = StopGroup.findByStopName(eventCode);
        name = in.readString();
        description = in.readString();
        timeStamp = in.readString();
        eventConfirm = in.readInt();
        eventDecline = in.readInt();
        creatorIndex = in.readInt();
        declinedVoteList = in.createTypedArrayList(UserProfile.CREATOR);
        confirmedVoteList = in.createTypedArrayList(UserProfile.CREATOR);
        iconRes = in.readInt();
    }

    /**
     * Name and description come from the report type; no timestamp, no votes and no creator vote.
     */
    public Event(Stop stop) {
        this(stop.getName(), TranSappApplication.getAppContext().getString(stop.getLabelRes()), "", "", 0, 0, -1);
    }

    /**
     * The timestamp is read from the "timeCreation" key, not the Gson name "timeStamp". On a
     * missing required key the exception is only printed, so the object keeps the fields assigned
     * so far, the vote lists stay non-null, and creatorIndex stays -1 if it was not reached.
     */
    public Event(JSONObject o) {
        try {
            eventCode = o.getString("eventcode");
            eventType = StopGroup.findByStopName(eventCode);
            name = o.getString("name");
            description = o.getString("description");
            timeStamp = o.getString("timeCreation");
            eventConfirm = o.getInt("eventConfirm");
            eventDecline = o.getInt("eventDecline");
            // eventCode must already be set here, because findIconRes compares report names
            // against it.
            iconRes = findIconRes();
            confirmedVoteList = new ArrayList<>();
            declinedVoteList = new ArrayList<>();
            creatorIndex = o.optInt("creatorIndex", -1);
            JSONArray voteList = o.getJSONArray("confirmedVoteList");
            for (int i = 0; i < voteList.length(); i++) {
                UserProfile vote = new UserProfile(voteList.getJSONObject(i));
                confirmedVoteList.add(vote);
            }
            voteList = o.getJSONArray("declinedVoteList");
            for (int i = 0; i < voteList.length(); i++) {
                UserProfile vote = new UserProfile(voteList.getJSONObject(i));
                declinedVoteList.add(vote);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Vote lists keep their empty initial lists; refresh fills iconRes and eventType from the
     * given code.
     */
    public Event(String eventCode, String name, String description, String timeStamp, int eventConfirm, int eventDecline, int creatorIndex) {
        this.eventCode = eventCode;
        this.name = name;
        this.description = description;
        this.timeStamp = timeStamp;
        this.eventConfirm = eventConfirm;
        this.eventDecline = eventDecline;
        this.creatorIndex = creatorIndex;
        refresh();
    }

    // Falls back to the generic report icon when no report type matches the event code.
    private int findIconRes() {
        // Linear scan in catalog order; the first report whose name equals the code wins.
        for(Stop report: ReportCatalog.allReportsOrdered) {
            if(report.getName().equals(getEventCode())) {
                return report.getIconRes();
            }
        }
        return R.drawable.ico_reporte;
    }

    public void refresh() {
        iconRes = findIconRes();
        eventType = StopGroup.findByStopName(eventCode);
    }

    public ArrayList<UserProfile> getConfirmedVotes() {
        return confirmedVoteList;
    }

    public int getEventConfirm() {
        return eventConfirm;
    }

    public String getCode() { return eventCode; }

    /**
     * Grouped types expand to all stop names of their group. Otherwise, code "X" gives a new
     * mutable list ["X"].
     */
    public List<String> getCodes() {
        if (eventType.isWithNames()) {
            return eventType.getStopNames();
        } else {
            return new ArrayList<>(Collections.singletonList(getEventCode()));
        }
    }

    /**
     * creatorIndex must be -1 or a valid index. For example, 2 returns the third confirmed vote.
     */
    public UserProfile getCreatorVote() {
        if (creatorIndex != -1) {
            return confirmedVoteList.get(creatorIndex);
        }
        return null;
    }

    public ArrayList<UserProfile> getDeclinedVotes() {
        return declinedVoteList;
    }

    public int getEventDecline() {
        return eventDecline;
    }

    public String getEventCode() {
        return eventCode;
    }

    public String getName() {
        return name;
    }

    /**
     * A value of 0 means no icon has been resolved yet, for example when only the annotated fields
     * were filled. refresh then sets both iconRes and eventType.
     */
    public int getIconResource() {
        if (iconRes == 0) {
            refresh();
        }
        return iconRes;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the Parcel constructor, including declined votes before confirmed
        // ones and iconRes last.
        dest.writeString(eventCode);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(timeStamp);
        dest.writeInt(eventConfirm);
        dest.writeInt(eventDecline);
        dest.writeInt(creatorIndex);
        dest.writeTypedList(declinedVoteList);
        dest.writeTypedList(confirmedVoteList);
        dest.writeInt(iconRes);
    }
}
