package cl.solrotec.isci.transportinspector.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Gson-mapped ranking reply; the nested lists start empty so a missing section reads as no
 * entries.
 */
public class RankingResponse {
    @SerializedName("status")
    public int status;

    @SerializedName("ranking")
    public Ranking ranking = new Ranking();

    /**
     * Static nested class, so Gson can construct it with its field initializers applied.
     */
    public static class Ranking {
        @SerializedName("top")
        public ArrayList<UserProfile> top = new ArrayList<>();

        @SerializedName("near")
        public ArrayList<UserProfile> near = new ArrayList<>();
    }
}
