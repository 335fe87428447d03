/*
 * Sends account requests: sign-in with a third-party session's profile data, login and logout with
 * a session name and token, a ranking fetch, and settings updates. Each method builds its fields
 * and enqueues the UserApi call through a RequestTimer under a fixed label, passing the caller's
 * callback through unchanged. updateSettings and updateAvatars both end in sendUserSettings. Each
 * fills the values it does not change from the current RankedUser, so one request carries the full
 * set of settings.
 */
package cl.solrotec.isci.transportinspector.api.trip;

import cl.solrotec.isci.transportinspector.user.ranking.RankedUser;
import cl.solrotec.isci.transportinspector.user.ranking.UserProfile;
import cl.solrotec.isci.transportinspector.account.session.Session;
import cl.solrotec.isci.transportinspector.api.RequestTimer;
import cl.solrotec.isci.transportinspector.api.RetrofitClient;
import cl.solrotec.isci.transportinspector.api.service.UserApi;
import cl.solrotec.isci.transportinspector.model.RankingResponse;
import cl.solrotec.isci.transportinspector.model.StatusResponse;
import cl.solrotec.isci.transportinspector.utils.InstallationId;

import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;

public class UserService {

    private final UserApi userApi;

    public UserService() {
        userApi = RetrofitClient.getInstance().create(UserApi.class);
    }

    /**
     * Apart from the caller's nickname and the installation id, every field comes from the
     * session's info; "accountType" takes the session's type field.
     */
    public void signIn(String nickname, Session session, Callback<ResponseBody> callback) {
        HashMap<String, String> postFields = new HashMap<>();

        postFields.put("accessToken", session.getInfo().getAccessToken());
        postFields.put("userId", session.getInfo().getUserId());
        postFields.put("phoneId", InstallationId.getCachedId());
        postFields.put("accountType", session.type);
        postFields.put("name", session.getInfo().getName());
        postFields.put("email", session.getInfo().getEmail());
        postFields.put("nickname", nickname);
        postFields.put("photoURI", session.getInfo().getPhotoUri());

        Call<ResponseBody> call = userApi.signIn(postFields);
        new RequestTimer().enqueueTimed(call, callback, "android/signIn");
    }

    public void logout(RankedUser user, Callback<ResponseBody> callback) {
        HashMap<String, String> postFields = new HashMap<>();

        // As elsewhere, the userId field takes the session name.
        postFields.put("sessionToken", user.getUserToken());
        postFields.put("userId", user.getSessionName());

        Call<ResponseBody> call = userApi.logout(postFields);
        new RequestTimer().enqueueTimed(call, callback, "android/logout");
    }

    /**
     * The user name goes in the "userId" field, paired with the user token.
     */
    public void login(String userName, String userToken, Callback<ResponseBody> callback) {
        HashMap<String, String> postFields = new HashMap<>();

        postFields.put("userToken", userToken);
        postFields.put("userId", userName);

        Call<ResponseBody> call = userApi.login(postFields);
        new RequestTimer().enqueueTimed(call, callback, "android/login");
    }

    /**
     * The session name and token are passed as call arguments rather than as a form map.
     */
    public void requestRanking(RankedUser user, Callback<RankingResponse> callback) {
        Call<RankingResponse> call = userApi.getRanking(
                user.getSessionName(),
                user.getUserToken()
        );
        new RequestTimer().enqueueTimed(call, callback, "android/getRanking");
    }

    /**
     * Set user settings
     */
    public void updateSettings(RankedUser user, int userAvatarId, boolean useLocalAvatar, String name, String card, Callback<StatusResponse> callback) {
        // The current bus avatar id is resent, so changing settings keeps the bus avatar.
        sendUserSettings(user, userAvatarId, useLocalAvatar, name, user.busAvatarId, card, callback);
    }

    /**
     * Set user bus avatar
     */
    public void updateAvatars(RankedUser user, int busAvatarId, Callback<StatusResponse> callback) {
        UserProfile userProfile = user.user;
        // Existing profile values are resent.
        sendUserSettings(user, userProfile.avatarIndex, userProfile.useLocalAvatar, userProfile.name, busAvatarId, userProfile.smartCardNumber, callback);
    }

    /**
     * The session token and name always come from the given user, not the arguments; ints and the
     * boolean become text through String.valueOf, so avatar id 3 is sent as "3" and showAvatar as
     * "true" or "false".
     */
    private void sendUserSettings(RankedUser user, int userAvatarId, boolean useLocalAvatar, String nickname, int busAvatarId, String smartCardNumber, Callback<StatusResponse> callback) {
        HashMap<String, String> postFields = new HashMap<>();
        postFields.put("sessionToken", user.getUserToken());
        postFields.put("userId", user.getSessionName());
        postFields.put("nickname", nickname);
        postFields.put("userAvatarId", String.valueOf(userAvatarId));
        postFields.put("busAvatarId", String.valueOf(busAvatarId));
        postFields.put("showAvatar", String.valueOf(useLocalAvatar));
        postFields.put("smartCardNumber", smartCardNumber);
        Call<StatusResponse> call = userApi.saveSettings(postFields);
        new RequestTimer().enqueueTimed(call, callback, "android/updateUserSettings");
    }
}
