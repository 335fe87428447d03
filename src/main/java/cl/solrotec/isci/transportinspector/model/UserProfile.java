/*
 * Describes a user in rankings and votes: score, nickname, level, last report time, vote count and
 * ranking position. The avatar is either a built-in avatar chosen by avatarId, when showAvatar is
 * true, or an image at photoUri. It is drawn synchronously through Glide in loadAvatarDrawable, or
 * into an AvatarView through AvatarImageLoader. Instances come from Gson, a JSONObject or a
 * Parcel. levelInfo and avatarLoader are never parcelled.
 */
package cl.solrotec.isci.transportinspector.model;

import agency.tango.android.avatarview.views.AvatarView;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.content.ContextCompat;

import cl.solrotec.isci.transportinspector.avatar.Avatar;
import cl.solrotec.isci.transportinspector.avatar.AvatarImageLoader;
import cl.solrotec.isci.transportinspector.gamification.levels.LevelInfo;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile implements Parcelable {
    public static final Creator<UserProfile> CREATOR = new Creator<UserProfile>() {
        @Override
        public UserProfile createFromParcel(Parcel in) {
            return new UserProfile(in);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };
    /**
     * Not serialized or parcelled; getLevel builds it once from levelName and levelPosition and
     * then caches it.
     */
    private LevelInfo levelInfo;

    @SerializedName("showAvatar")
    private boolean showAvatar;
    @SerializedName("userAvatarId")
    private int avatarId = 0;
    @SerializedName("photoURI")
    private String photoUri = "";
    @SerializedName("votes")
    private int votes;

    @SerializedName("lastReportTimestamp")
    private String lastReportTimestamp;
    @SerializedName("levelPosition")
    private int levelPosition;
    @SerializedName("globalScore")
    private double globalScore;
    @SerializedName("nickname")
    private String nickname;
    @SerializedName("id")
    private String id;
    @SerializedName("levelName")
    private String levelName;
    @SerializedName("ranking")
    private GlobalPosition ranking;

    /**
     * Not parcelled; the Parcel constructor and showAvatar each create a new loader.
     */
    private AvatarImageLoader avatarLoader = new AvatarImageLoader();

    /**
     * Field order must match writeToParcel exactly, including ranking before photoUri.
     */
    protected UserProfile(Parcel in) {
        showAvatar = in.readByte() != 0;
        votes = in.readInt();
        lastReportTimestamp = in.readString();
        levelPosition = in.readInt();
        globalScore = in.readDouble();
        avatarId = in.readInt();
        nickname = in.readString();
        id = in.readString();
        levelName = in.readString();
        ranking = in.readParcelable(GlobalPosition.class.getClassLoader());
        photoUri = in.readString();
        avatarLoader = new AvatarImageLoader();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (showAvatar ? 1 : 0));
        dest.writeInt(votes);
        dest.writeString(lastReportTimestamp);
        dest.writeInt(levelPosition);
        dest.writeDouble(globalScore);
        dest.writeInt(avatarId);
        dest.writeString(nickname);
        dest.writeString(id);
        dest.writeString(levelName);
        dest.writeParcelable(ranking, flags);
        dest.writeString(photoUri);
    }

    /**
     * With a built-in avatar, returns the local drawable at once. Otherwise submit().get() blocks
     * the calling thread until Glide finishes a circle-cropped load, so this must run off the main
     * thread.
     */
    public Drawable loadAvatarDrawable(final Context context) throws InterruptedException, ExecutionException {
        if (showAvatar) {
            return ContextCompat.getDrawable(context, Avatar.AvatarLookup.getUserAvatar(avatarId).getImageRes());
        } else {
            return Glide.with(context).load(photoUri).listener(new RequestListener<Drawable>() {
                // Returning false lets Glide continue its normal handling, so a failed load
                // surfaces from get() as an ExecutionException.
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    ContextCompat.getDrawable(context, Avatar.AvatarLookup.getUserAvatar(avatarId).getImageRes());
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    return false;
                }
            }).apply(RequestOptions.circleCropTransform()).submit().get();
        }
    }

    /**
     * Non-blocking counterpart of loadAvatarDrawable. It picks the same source by showAvatar and
     * passes the nickname along for URI loading.
     */
    public void showAvatar(AvatarView avatarView) {
        avatarLoader = new AvatarImageLoader();
        if (showAvatar) {
            avatarLoader.showResource(avatarView, Avatar.AvatarLookup.getUserAvatar(avatarId).getImageRes());
        } else {
            avatarLoader.loadFromUri(avatarView, photoUri, nickname);
        }
    }

    public String getId() {
        return id;
    }

    /**
     * Expects day-month-year and 24-hour time separated as in the pattern. A null, empty or
     * unparseable timestamp yields the current time; the JSON constructor stores "" when the key
     * is absent.
     */
    public Date getLastReportDate() {
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
        if (lastReportTimestamp == null) {
            return Calendar.getInstance().getTime();
        }
        try {
            return df.parse(lastReportTimestamp);
        } catch (ParseException e) {
            return Calendar.getInstance().getTime();
        }
    }

    public int getLevelPosition() {
        return levelPosition;
    }

    /**
     * Truncates, then groups thousands with dots. For example, 1234567.8 becomes 1234567, then
     * "1,234,567", then "1.234.567".
     */
    public String getFormattedScore() {
        return String.format(Locale.US,"%,d", (long) globalScore).replaceAll(",",".");
    }

    public String getNickname() {
        return nickname;
    }

    public GlobalPosition getRanking() {
        return ranking;
    }

    /**
     * Start and end values are passed as 0. The result is cached, so this is computed at most once
     * per instance.
     */
    public LevelInfo getLevel() {
        if(levelInfo == null) {
            levelInfo = new LevelInfo(levelName, 0L, 0L, levelPosition);
        }
        return levelInfo;
    }

    public int getVotes() {
        return votes;
    }

    /**
     * Throws JSONException if globalScore, ranking, nickname, levelName or showAvatar is missing,
     * or if the avatar key that showAvatar selects is missing. globalScore is read with getLong,
     * so any fraction is dropped.
     */
    public UserProfile(JSONObject o) throws JSONException {
        globalScore = o.getLong("globalScore");
        JSONObject ranking = o.getJSONObject("ranking");
        // A ranking object without globalPosition defaults to position 1.
        this.ranking = new GlobalPosition(ranking.optInt("globalPosition", 1));
        nickname = o.getString("nickname");
        levelPosition = o.optInt("levelPosition");
        levelName = o.getString("levelName");
        lastReportTimestamp = o.optString("lastReportTimestamp", "");
        showAvatar = o.getBoolean("showAvatar");
        votes = o.optInt("votes", 0);
        // Only one avatar source is kept: a built-in id with an empty URI, or a URI with id 0.
        if (showAvatar) {
            avatarId = o.getInt("userAvatarId");
            this.photoUri = "";
        } else {
            avatarId = 0;
            photoUri = o.getString("photoURI");
        }
        id = o.optString("id", "");
    }
}
