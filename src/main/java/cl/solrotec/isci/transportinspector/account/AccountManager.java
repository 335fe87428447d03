/*
 * Logs a user in against the server, keeps the resulting RankedUser in a static field shared by
 * all callers, and logs out. login and loginWithToken send a request through UserService, and
 * their callbacks pass the body to handleTokenResponse or handleLoginResponse. Those check the
 * JSON status, build the user with parseTokenSession or parseUserSession, store it and report to
 * the UserListener. On failure the session's onAccountRemoved runs and a ServerStatus is reported:
 * 0 for a transport failure or unreadable body, 1 for a parse error, otherwise the server's own
 * code. updateScore applies later score replies to the stored user.
 */
package cl.solrotec.isci.transportinspector.account;

import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import cl.solrotec.isci.transportinspector.TranSappApplication;
import cl.solrotec.isci.transportinspector.user.ranking.RankedUser;
import cl.solrotec.isci.transportinspector.user.ranking.UserProfile;
import cl.solrotec.isci.transportinspector.account.session.Session;
import cl.solrotec.isci.transportinspector.api.ServerStatus;
import cl.solrotec.isci.transportinspector.api.trip.UserService;
import cl.solrotec.isci.transportinspector.gamification.levels.LevelInfo;
import cl.solrotec.isci.transportinspector.gamification.ui.callbacks.CompletionListener;
import cl.solrotec.isci.transportinspector.gamification.ui.callbacks.UserCallback;
import cl.solrotec.isci.transportinspector.gamification.ui.callbacks.UserListener;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Keeps track of logged in and logged out status with the Transapp server.
 */
public class AccountManager {
    /**
     * Null means logged out. It is set only after a reply parses fully, and cleared by logout and
     * by a 400 or 401 reply in updateScore.
     */
    private static RankedUser currentAccount;
    /**
     * Single listener that updateScore notifies after a successful score update; setting a new one
     * replaces the old.
     */
    private static UserCallback scoreListener;

    public static void clearScoreListener() {
        scoreListener = null;
    }

    /**
     * Handles the reply to signIn, whose body carries a new token. The status is checked before
     * any parsing: {"status":401} calls onAccountRemoved and onError(ServerStatus(401)) and leaves
     * currentAccount unchanged.
     */
    private static void handleTokenResponse(String bodyStr, UserListener callback, String nick, Session account) {
        RankedUser user;
        try {
            JSONObject body = new JSONObject(bodyStr);
            int status = body.getInt("status");
            if (status != 200) {
                Log.d("TranSappAccountManager", "Server responded error code " + status);
                account.onAccountRemoved();
                callback.onError(new ServerStatus(status));
                return;
            }
            // The field is assigned before onUserLoaded runs, so the listener already sees
            // isLoggedIn() as true.
            user = currentAccount = parseTokenSession(bodyStr, nick, account);
        } catch (Exception e) {
            e.printStackTrace();
            account.onAccountRemoved();
            Log.d("TranSappAccountManager", "Server respond parse error");
            // Code 1 marks a malformed or incomplete body, or any other exception while parsing or
            // saving, apart from the network-failure code 0.
            callback.onError(new ServerStatus(1));
            return;
        }
        // Called outside the try, so an exception thrown by the listener is not turned into
        // onError.
        callback.onUserLoaded(user);
    }

    /**
     * Same flow as handleTokenResponse, but for a stored-token login: the token comes from the
     * caller rather than from the body.
     */
    private static void handleLoginResponse(String bodyStr, UserListener callback, String nick, Session account, String token) {
        RankedUser user;
        try {
            JSONObject body = new JSONObject(bodyStr);
            int status = body.getInt("status");
            if (status != 200) {
                Log.d("TranSappAccountManager", "Server responded error code " + status);
                account.onAccountRemoved();
                callback.onError(new ServerStatus(status));
                return;
            }
            user = currentAccount = parseUserSession(bodyStr, nick, account, token);
        } catch (Exception e) {
            e.printStackTrace();
            account.onAccountRemoved();
            Log.d("TranSappAccountManager", "Server respond parse error");
            callback.onError(new ServerStatus(1));
            return;
        }
        callback.onUserLoaded(user);
    }

    /**
     * On success parseTokenSession saves the new token, nick and card number for later restores.
     */
    public static void login(UserListener callback, String nick, Session account) {
        UserService service = new UserService();

        // Looper.prepare throws if the thread already has a Looper, so it runs only when there is
        // none.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        service.signIn(nick, account, new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.d("TranSappAccountManager", "Server responded");
                try {
                    String bodyStr = response.body().string();
                    handleTokenResponse(bodyStr, callback, nick, account);
                } catch (Exception e) {
                    // A response with no body makes string() fail; that case is reported like a
                    // network failure, with code 0.
                    onFailure(call, null);
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                account.onAccountRemoved();
                callback.onError(new ServerStatus(0));
            }
        });
    }

    /**
     * Restores a saved login; AccountStorage.loadAccount calls it with the stored id and token.
     */
    public static void loginWithToken(UserListener callback, String nick, Session account, String token, String id) {
        UserService service = new UserService();

        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        service.login(id, token, new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.d("TranSappAccountManager", "Server responded");
                try {
                    String bodyStr = response.body().string();
                    handleLoginResponse(bodyStr, callback, nick, account, token);
                } catch (Exception e) {
                    onFailure(call, null);
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                account.onAccountRemoved();
                callback.onError(new ServerStatus(0));
            }
        });
    }

    /**
     * A nickname sent by the server wins and is saved; otherwise the nick passed in is kept. The
     * token is not saved again here.
     */
    private static RankedUser parseUserSession(String bodyStr, String nick, Session account, String token) throws JSONException {
        UserProfile profile = new UserProfile();
        JSONObject body = new JSONObject(bodyStr);
        if(body.getJSONObject("userData").has("nickname")) {
            String name = body.getJSONObject("userData").getString("nickname");
            profile.name = name;
            AccountStorage storage = new AccountStorage();
            storage.saveNickname(name);
        } else {
            profile.name = nick;
        }

        // userSettings and busAvatarId are required; if either is missing, JSONException reaches
        // the caller, which reports code 1.
        JSONObject settings = body.getJSONObject("userSettings");
        int bus = settings.getInt("busAvatarId");
        readSettings(profile, settings);
        readUserData(profile, body);
        return new RankedUser(account, profile, token, bus);
    }

    /**
     * Keeps the local nick and reads the token from userToken. The account is saved only after all
     * parsing succeeds, so a malformed body leaves storage as it was.
     */
    private static RankedUser parseTokenSession(String bodyStr, String nick, Session account) throws JSONException {
        UserProfile profile = new UserProfile();
        profile.name = nick;

        JSONObject body = new JSONObject(bodyStr);
        String token = body.getString("userToken");

        JSONObject settings = body.getJSONObject("userSettings");
        int bus = settings.getInt("busAvatarId");
        readSettings(profile, settings);
        readUserData(profile, body);

        AccountStorage storage = new AccountStorage();
        storage.saveAccount(account, nick, token, profile.smartCardNumber);

        return new RankedUser(account, profile, token, bus);
    }

    private static void readSettings(UserProfile profile, JSONObject settings) throws JSONException {
        // Only the card number is optional and defaults to ""; missing showAvatar or userAvatarId
        // throws.
        profile.smartCardNumber = settings.optString("smartCardNumber", "");
        profile.useLocalAvatar = settings.getBoolean("showAvatar");
        profile.avatarIndex = settings.getInt("userAvatarId");
    }

    public static boolean isLoggedIn() {
        return currentAccount != null;
    }

    /**
     * All fields here are required, so any missing key throws JSONException.
     */
    private static void readUserData(UserProfile profile, JSONObject body) throws JSONException {
        JSONObject userData = body.getJSONObject("userData");
        profile.setScore(userData.getLong("score"));

        profile.userId = userData.getString("id");
        profile.level = LevelInfo.fromJson(userData.getJSONObject("level"));
        profile.globalPosition = userData.getJSONObject("ranking").getInt("globalPosition");
    }

    public static RankedUser getCurrentAccount() {
        return currentAccount;
    }

    /**
     * Storage is cleared and onAccountRemoved runs before the request, so the local logout happens
     * even if the server can't be reached. With no account loaded it completes at once and sends
     * no request.
     */
    public static void logout(CompletionListener returnCallback) {
        AccountStorage storage = new AccountStorage();
        storage.clearAccount();

        if (currentAccount == null) {
            returnCallback.onComplete();
            return;
        }

        currentAccount.session.onAccountRemoved();

        UserService service = new UserService();

        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        // currentAccount stays set until a reply or failure arrives, then both branches clear it.
        service.logout(currentAccount, new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                currentAccount = null;
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    int status = jsonObject.getInt("status");
                    // A non-200 status reports onError, and onComplete still follows, so the
                    // listener may get both.
                    if (status != 200) {
                        returnCallback.onError(new ServerStatus(status));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    returnCallback.onError(new ServerStatus(1));
                }
                returnCallback.onComplete();
            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                currentAccount = null;
                returnCallback.onError(new ServerStatus(0));
                returnCallback.onComplete();
            }
        });
    }

    /**
     * Returns the score from updateFromJson only for status 200 with a user loaded, otherwise 0.
     * For example, 200 while logged out returns 0 and changes nothing; 401 erases the stored
     * account, clears currentAccount, shows a toast and returns 0; 500 returns 0 and changes
     * nothing. A body without status throws JSONException to the caller.
     */
    public static long updateScore(JSONObject score) throws JSONException {
        int status = score.getInt("status");
        long newScore = 0;

        if (status == 200) {
            if (!isLoggedIn())
                return newScore;

            newScore = currentAccount.updateFromJson(score);
            if (scoreListener != null)
                scoreListener.onUser(currentAccount);
        } else if (status == 400 || status == 401) {
            // A 400 or 401 reply may arrive after logout, when no account is loaded.
            if (currentAccount != null)
                currentAccount.session.onAccountRemoved();
            AccountStorage storage = new AccountStorage();
            storage.clearAccount();
            currentAccount = null;
            Toast.makeText(TranSappApplication.getAppContext(), "Su sesi\u00f3n ha caducado, inicie sesi\u00f3n de nuevo", Toast.LENGTH_SHORT).show();
        }

        return newScore;
    }

    /**
     * Replaces any earlier listener; clearScoreListener sets it back to null.
     */
    public static void setScoreListener(UserCallback scoreListener) {
        AccountManager.scoreListener = scoreListener;
    }
}
