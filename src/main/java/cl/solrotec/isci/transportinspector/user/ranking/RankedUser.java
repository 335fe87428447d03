package cl.solrotec.isci.transportinspector.user.ranking;

import cl.solrotec.isci.transportinspector.account.session.Session;
import cl.solrotec.isci.transportinspector.gamification.levels.LevelInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link UserProfile} with a global ranking position.
 */
public class RankedUser {
    /** The underlying user session. */
    public final Session session;
    /** The user's profile. */
    public final UserProfile user;
    /**
     * Defaults to 1 until set by the constructor or setBusAvatarId.
     */
    public int busAvatarId = 1;
    private final String userToken;

    /**
     * Constructs a RankedUser.
     *
     * @param session  the user's Session.
     * @param userToken the session token the server gave at sign-in.
     * @param user     the user's profile.
     * @param busAvatarId the id of the user's bus avatar.
     */
    public RankedUser(Session session, UserProfile user, String userToken, int busAvatarId) {
        this.session = session;
        this.busAvatarId = busAvatarId;
        this.user = user;
        // The avatar URL is taken from the session's account info.
        user.avatarUrl = session.getInfo().getAvatarUrl();
        this.userToken = userToken;
    }

    public void setBusAvatarId(int busAvatarId) {
        this.busAvatarId = busAvatarId;
    }

    public int getBusAvatarId() {
        return busAvatarId;
    }

    /**
     * The label comes from the level's formatted max score, not from its name.
     */
    public String getLevelLabel() {
        return user.level.getFormattedMaxScore();
    }

    public String getFormattedScore() {
        return user.getFormattedScore();
    }

    public int getLevelBackground() { return user.getLevelBackground(); }

    public long getLevelMaxScore() { return user.level.getMaxScore(); }

    public long getLevelMinScore() { return user.level.getMinScore(); }

    public String getLevelTitle() { return user.level.getName(); }

    public int getLevelIndex() { return user.level.getPosition(); }

    public int getLevelDrawable(){return user.getLevelDrawable();}

    public String getSessionToken() {
        return session.getInfo().getToken();
    }

    public long getPoints() {
        return user.getScore();
    }

    public String getUserToken() { return userToken; }

    public String getSessionName() {
        return session.getInfo().getSessionName();
    }

    public void setGlobalPosition(int position){
        user.globalPosition = position;
    }

    /**
     * Update the {@link RankedUser} from user data returned from the server.
     *
     * @param userData The {@link JSONObject} received from the server.
     * @return The difference in scores resulting from this update.
     * @throws JSONException if {@code userData} does not contain the appropriate fields.
     */
    public long updateFromJson(JSONObject userData) throws JSONException {
        JSONObject data = userData.getJSONObject("userData");
        // Holds the previous score; for example going from 1200 to 1350 returns 150, and a drop
        // returns a negative value.
        long diff = user.score;

        user.setScore(data.getLong("score"));
        user.userId = data.getString("id");

        JSONObject ranking = data.getJSONObject("ranking");
        user.globalPosition = ranking.getInt("globalPosition");
        user.level = LevelInfo.fromJson(data.getJSONObject("level"));

        return user.score - diff;
    }
}
