package cl.solrotec.isci.transportinspector.user.ranking;

import agency.tango.android.avatarview.views.AvatarView;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import cl.solrotec.isci.transportinspector.avatar.Avatar;
import cl.solrotec.isci.transportinspector.avatar.AvatarImageLoader;
import cl.solrotec.isci.transportinspector.gamification.levels.LevelInfo;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.Locale;
import java.util.concurrent.ExecutionException;

/**
 * A user's name and avatar.
 */
public class UserProfile implements Parcelable {
    public String nickname = "";
    public LevelInfo level;

    private AvatarImageLoader avatarLoader = new AvatarImageLoader();
    protected long score;

    /** The user's global ranking position. */
    public int globalPosition = -1;

    /** The user's display name. */
    public String name;
    /** The remote avatar URL. */
    public String avatarUrl;
    /** Flag indicating whether to use a local avatar. */
    public boolean useLocalAvatar;
    public int avatarIndex;
    public String userId = "";
    public String smartCardNumber = "";

    public UserProfile() { }

    /** Shows the user's avatar.
     * @param avatarView the AvatarView to load the avatar into.
     */
    public void showAvatar(AvatarView avatarView) {
        if (useLocalAvatar) {
            avatarLoader.showResource(avatarView, Avatar.AvatarLookup.getUserAvatar(avatarIndex).getImageRes());
        } else {
            avatarLoader.loadFromUri(avatarView, avatarUrl, name);
        }
    }

    /**
     * Loads a Drawable for this user's avatar.
     * @param context the context to load the avatar from.
     * @return the loaded Drawable.
     * @throws ExecutionException          if an exception was thrown loading an image.
     * @throws InterruptedException        if the thread is interrupted while waiting for an image to load.
     */
    public Drawable loadAvatarDrawable(Context context) throws InterruptedException, ExecutionException {
        if (useLocalAvatar) {
            // Local avatars are resolved synchronously from the catalog index.
            return ContextCompat.getDrawable(context, Avatar.AvatarLookup.getUserAvatar(avatarIndex).getImageRes());
        }
        // Remote avatars block the calling thread until Glide finishes, so this must not run on
        // the main thread.
        return Glide.with(context)
                .load(avatarUrl)
                .apply(RequestOptions.circleCropTransform())
                .submit()
                .get();
    }

    /**
     * Groups thousands with dots, e.g. 1234567 becomes "1.234.567".
     */
    public String getFormattedScore() {
        return String.format(Locale.US, "%,d", score).replaceAll(",", ".");
    }

    public int getLevelBackground() { return level.getBackgroundDrawable(); }

    public long getScore() {
        return score;
    }

    public int getLevelDrawable(){return level.getLevelDrawable();}

    @Override
    public String toString() {
        // Uses the default locale, so digits may differ from getFormattedScore.
        return String.format(Locale.getDefault(), "%s, %d", name, score);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match the Parcel constructor exactly; level must be non-null here, and
     * nickname is not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(score);
        dest.writeInt(globalPosition);
        dest.writeString(name);
        dest.writeString(avatarUrl);
        dest.writeInt(avatarIndex);
        dest.writeByte((byte) (useLocalAvatar ? 1 : 0));
        dest.writeString(level.getName());
        dest.writeInt(level.getPosition());
        dest.writeString(userId);
    }

    public static final Parcelable.Creator<UserProfile> CREATOR = new Parcelable.Creator<UserProfile>() {
        @Override
        public UserProfile createFromParcel(Parcel in) {
            return new UserProfile(in);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };

    protected UserProfile(Parcel in) {
        score = in.readLong();
        globalPosition = in.readInt();
        name = in.readString();
        avatarUrl = in.readString();
        avatarIndex = in.readInt();
        useLocalAvatar = in.readByte() != 0;
        String levelName = in.readString();
        int levelPosition = in.readInt();
        // Only the level's name and position survive parceling; both score bounds come back as 0,
        // so level score ranges are lost after a round trip.
        level = new LevelInfo(levelName, 0L, 0L, levelPosition);
        userId = in.readString();
    }

    public void setScore(long score){
        this.score = score;
    }

}
