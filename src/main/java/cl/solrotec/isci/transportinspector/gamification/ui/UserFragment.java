/*
 * Shows the logged-in account's profile (name, level, score progress, bus avatar and global
 * ranking position), read from AccountManager by updateUserInfo. updateUserInfo runs when the view
 * is created, after the settings, bus picker or ranking activity returns RESULT_OK, and when
 * onStart's background ranking request reports a changed position for this user. Tapping the
 * ranking area requests the ranking through UserService and opens RankingActivity with it. Logout
 * goes through a confirmation dialog and AccountManager, then hands control to the host through
 * UserFragmentListener.
 */
package cl.solrotec.isci.transportinspector.gamification.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cl.solrotec.isci.transportinspector.R;
import cl.solrotec.isci.transportinspector.account.AccountManager;
import cl.solrotec.isci.transportinspector.user.ranking.RankedUser;
import cl.solrotec.isci.transportinspector.api.ServerStatus;
import cl.solrotec.isci.transportinspector.api.trip.UserService;
import cl.solrotec.isci.transportinspector.avatar.Avatar;
import cl.solrotec.isci.transportinspector.avatar.BusAvatar;
import cl.solrotec.isci.transportinspector.dialogs.LogoutDialog;
import cl.solrotec.isci.transportinspector.drawables.ActiveBusView;
import cl.solrotec.isci.transportinspector.drawables.ProgressImage;
import cl.solrotec.isci.transportinspector.gamification.ui.callbacks.CompletionListener;
import cl.solrotec.isci.transportinspector.gamification.ui.rankings.RankingActivity;
import cl.solrotec.isci.transportinspector.gamification.ui.settings.AccountBusPickerActivity;
import cl.solrotec.isci.transportinspector.gamification.ui.settings.AccountSettingsActivity;
import cl.solrotec.isci.transportinspector.model.RankingResponse;
import cl.solrotec.isci.transportinspector.model.UserProfile;

import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserFragment extends Fragment {

    /**
     * Request codes for the three activities started from here; onActivityResult refreshes only
     * for these.
     */
    private static final int RESULT_PICK_BUS_ACTIVITY = 55486;
    private static final int RESULT_ACCOUNT_SETTINGS_ACTIVITY = 55487;
    private static final int RESULT_RANKING_ACTIVITY = 55488;

    private ProgressImage levelProgressImage;

    private TextView userNameView;
    private TextView scoreView;
    private TextView levelView;

    private TextView busTitleView;
    private TextView levelNameView;
    private TextView rankingPositionView;

    private ImageView levelBackgroundView;
    private ImageView rankingFrameView;

    private ProgressBar rankingProgressBar;

    private ActiveBusView busAvatar;

    private View rankingLayout;

    /**
     * Host activity, cast in onAttach; receives onLogout once AccountManager finishes logging out.
     */
    private UserFragmentListener listener;

    /**
     * Fills every view from the current account, so it must run after onCreateView has found them;
     * if no one is logged in it finishes the host activity instead.
     */
    private void updateUserInfo() {
        final RankedUser rankedUser = AccountManager.getCurrentAccount();

        // The login check comes before any use of rankedUser, so a logged-out state ends the
        // screen rather than reading the account.
        if(!AccountManager.isLoggedIn()) {
            getActivity().finish();
            return;
        }

        levelProgressImage.updateProgress(
                rankedUser.getPoints(),
                rankedUser.getLevelMinScore(),
                rankedUser.getLevelMaxScore()
        );

        levelProgressImage.loadAvatar(rankedUser);

        userNameView.setText(rankedUser.user.name);
        // With level index 3 this reads NIVEL 3; the score line joins the formatted score and the
        // level label with "de" and "ptos".
        levelView.setText(String.format(Locale.getDefault(), "NIVEL %d", rankedUser.getLevelIndex()));
        scoreView.setText(String.format(Locale.getDefault(), "%s de %s ptos", rankedUser.getFormattedScore(), rankedUser.getLevelLabel()));
        levelNameView.setText(rankedUser.getLevelTitle());

        levelBackgroundView.setImageResource(rankedUser.getLevelBackground());
        // Shows the stored global position, which onStart may correct.
        rankingPositionView.setText(String.format(Locale.getDefault(), "%d", rankedUser.user.globalPosition));
        rankingFrameView.setImageResource(rankedUser.getLevelDrawable());

        int avatar = rankedUser.getBusAvatarId();
        busAvatar.setAvatarId(avatar);
        // This local shadows the busAvatar field: the field is the avatar view, while this is the
        // lookup entry whose title string resource labels it.
        BusAvatar busAvatar = Avatar.AvatarLookup.getBusAvatar(avatar);
        busTitleView.setText(getString(busAvatar.title));
        // Puts the ranking area back in its idle state, which also ends any loading state left
        // from a ranking request.
        rankingLayout.setClickable(true);
        rankingPositionView.setVisibility(View.VISIBLE);
        rankingProgressBar.setVisibility(View.GONE);

        // The listener is reattached on every refresh and captures the rankedUser read on this
        // call.
        rankingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The area is disabled and the spinner shown while the request runs, so repeated
                // taps send no extra requests.
                rankingLayout.setClickable(false);
                rankingPositionView.setVisibility(View.GONE);
                rankingProgressBar.setVisibility(View.VISIBLE);
                new UserService().requestRanking(rankedUser, new Callback<RankingResponse>() {
                    @Override
                    public void onResponse(Call<RankingResponse> call, Response<RankingResponse> response) {
                        try {

                            // The response may arrive after the fragment is detached; then nothing
                            // is started.
                            if (getActivity() == null || getContext() == null) return;

                            Intent goToRanking = new Intent(getActivity(), RankingActivity.class);
                            // Passes the top list and the list near this user under
                            // RankingActivity's keys.
                            goToRanking.putParcelableArrayListExtra(
                                    RankingActivity.topRankingKey, response.body().ranking.top);
                            goToRanking.putParcelableArrayListExtra(
                                    RankingActivity.userRankingKey, response.body().ranking.near);

                            startActivityForResult(goToRanking, RESULT_RANKING_ACTIVITY);
                        } catch (Exception e) {
                            // Any exception while building the intent, for example from a missing
                            // body, is handled as a failure with no throwable.
                            onFailure(call, null);
                        }
                    }

                    @Override
                    public void onFailure(Call<RankingResponse> call, Throwable t) {
                        // Restores the idle ranking view and shows a short toast; skipped when
                        // detached.
                        if (getActivity() == null || getContext() == null) return;
                        Toast.makeText(getActivity(), "Ranking no disponible", Toast.LENGTH_SHORT)
                                .show();
                        rankingLayout.setClickable(true);
                        rankingPositionView.setVisibility(View.VISIBLE);
                        rankingProgressBar.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from one of the three started activities triggers a refresh; other codes
        // and results are ignored.
        if((requestCode == RESULT_ACCOUNT_SETTINGS_ACTIVITY ||
                requestCode == RESULT_PICK_BUS_ACTIVITY ||
                requestCode == RESULT_RANKING_ACTIVITY) &&
                resultCode == Activity.RESULT_OK) {
            updateUserInfo();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement UserFragmentListener, or attaching fails with a
            // ClassCastException naming the context.
            listener = (UserFragmentListener) context;
        } catch (ClassCastException castException) {
            throw new ClassCastException(context.toString()
                    + " must implement UserFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment take part in the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_account_user_fragment, container, false);

        levelProgressImage = rootView.findViewById(R.id.activity_account_user_fragment_level_progress_image);

        userNameView = rootView.findViewById(R.id.activity_account_user_fragment_user_name);
        scoreView = rootView.findViewById(R.id.activity_account_user_fragment_user_score);
        levelView = rootView.findViewById(R.id.activity_account_user_fragment_user_level);

        busTitleView = rootView.findViewById(R.id.user_bus_avatar_title);

        levelBackgroundView = rootView.findViewById(R.id.level_background);
        levelNameView = rootView.findViewById(R.id.level_name);

        rankingFrameView = rootView.findViewById(R.id.ranking_frame);
        rankingPositionView = rootView.findViewById(R.id.ranking_position);
        rankingLayout = rootView.findViewById(R.id.ranking_layout);

        rankingProgressBar = rootView.findViewById(R.id.ranking_progress_bar);

        // Tints the indeterminate spinner with the green_button color; SRC_IN keeps the drawable's
        // shape and replaces its color.
        rankingProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.green_button), PorterDuff.Mode.SRC_IN);

        View busLayout = rootView.findViewById(R.id.bus_layout);
        busAvatar = rootView.findViewById(R.id.user_bus_avatar);

        View closeSessionButton = rootView.findViewById(R.id.close_session_button);
        closeSessionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logout needs confirmation; cancelling does nothing.
                LogoutDialog logout = new LogoutDialog();
                logout.setListener(new LogoutDialog.LogoutListener() {
                    @Override
                    public void onLogoutConfirmed() {
                        // The local view returns to login whether the server logout succeeds or
                        // fails: AccountManager.logout calls onComplete after any error too.
                        AccountManager.logout(new CompletionListener() {
                            @Override
                            public void onComplete() {
                                // The host swaps this fragment for LoginFragment.
                                listener.onLogout();
                            }

                            @Override
                            public void onError(ServerStatus error) {
                            }
                        });
                    }

                    @Override
                    public void onLogoutCancelled() {

                    }
                });
                logout.show(getFragmentManager(), LogoutDialog.class.getSimpleName());
            }
        });

        View editButton = rootView.findViewById(R.id.edit_button);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Settings and bus picker results come back through onActivityResult, which
                // refreshes the view on RESULT_OK.
                startActivityForResult(
                        new Intent(getActivity(), AccountSettingsActivity.class),
                        RESULT_ACCOUNT_SETTINGS_ACTIVITY
                );
            }
        });

        busLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(
                        new Intent(getActivity(), AccountBusPickerActivity.class),
                        RESULT_PICK_BUS_ACTIVITY
                );
            }
        });

        // Called last, once every view field is assigned.
        updateUserInfo();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        final RankedUser rankedUser = AccountManager.getCurrentAccount();

        // With no current account the host activity is finished before any request is made.
        if(rankedUser == null) {
            getActivity().finish();
            return;
        }

        // Background ranking request that only corrects the shown position; a failure is ignored
        // and the stored position stays.
        new UserService().requestRanking(rankedUser, new Callback<RankingResponse>() {

            @Override
            public void onResponse(Call<RankingResponse> call, Response<RankingResponse> response) {
                // A missing body is skipped without touching the view.
                if (response.body() == null) {
                    return;
                }
                List<UserProfile> profiles = response.body().ranking.near;

                // refreshes the shown position when the ranking reports a different one for this user
                for(UserProfile profile : profiles) {
                    // Users are matched by id; an empty id is excluded so users without one
                    // cannot match each other.
                    if (profile.getId().equals(rankedUser.user.userId) &&
                            !rankedUser.user.userId.equals("") &&
                            rankedUser.user.globalPosition != profile.getRanking().getGlobalPosition()) {
                        // For example, a stored position of 12 and a near-list entry for this user
                        // at 10 sets the position to 10 and redraws.
                        rankedUser.setGlobalPosition(profile.getRanking().getGlobalPosition());
                        // The view is refreshed only while the host activity exists and is not
                        // finishing.
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            updateUserInfo();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<RankingResponse> call, Throwable t) {

            }
        });
    }

    /**
     * Implemented by the host activity; called when logout completes.
     */
    interface UserFragmentListener {
        void onLogout();
    }
}
