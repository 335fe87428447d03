/*
 * Hosts the account screen and keeps one fragment in activity_account_container: LoginFragment
 * when no one is logged in, NicknameFragment right after a social network login, and UserFragment
 * for a logged-in account. The fragments call back through the three listener interfaces this
 * class implements, and each callback swaps the container's fragment and the action bar title. The
 * isSaving flag follows the lifecycle: onSaveInstanceState sets it, and onCreate, onStart,
 * onRestoreInstanceState and onResume clear it. A social login that arrives while state is saved
 * is parked in pendingSocialLogin and replayed by showPendingLogin on the next of those calls.
 */
package cl.solrotec.isci.transportinspector.gamification.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cl.solrotec.isci.transportinspector.R;
import cl.solrotec.isci.transportinspector.TranSappApplication;
import cl.solrotec.isci.transportinspector.account.AccountManager;
import cl.solrotec.isci.transportinspector.analytics.AnalyticsEvents;

/**
 * Activity to give users an opportunity to log in.
 */
public class AccountActivity extends AppCompatActivity implements LoginFragment.OnLoginListener, NicknameFragment.OnTranSappLoginListener, UserFragment.UserFragmentListener {

    /**
     * Custom action bar title, first assigned in onCreateOptionsMenu; the login callbacks change
     * its text, so they expect the menu to have been created.
     */
    TextView titleView;
    /**
     * Login state the shown fragment was built for; onStart compares it with AccountManager to
     * detect a change made while stopped.
     */
    private boolean isLoggedIn = false;
    /**
     * True between onSaveInstanceState and the next lifecycle callback that clears it; while true,
     * fragment switches are skipped or deferred, since commit() after state is saved throws
     * IllegalStateException.
     */
    private boolean isSaving = false;
    /**
     * Set when onSocialNetworkLogin runs while isSaving is true; cleared and acted on once by
     * showPendingLogin.
     */
    private boolean pendingSocialLogin = false;
    private static final String TAG = AccountActivity.class.getSimpleName();

    @Override
    public void onTranSappLogin() {
        // Ignored rather than deferred while state is saved, unlike onSocialNetworkLogin.
        if (isSaving) return;
        Log.d(TAG, "onTranSappLogin");
        FragmentManager fm = getSupportFragmentManager();
        UserFragment userFragment = new UserFragment();
        try {
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.activity_account_container, userFragment);
            ft.commit();
        } catch (IllegalStateException stateException) {
            // If the commit is rejected the title is left unchanged, so the title and the shown
            // fragment stay consistent.
            return;
        }
        titleView.setText(R.string.my_account);
    }

    @Override
    public void onLogout() {
        if (isSaving) return;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.activity_account_container, new LoginFragment());
        // commitAllowingStateLoss lets the switch to login go through even if state is saved after
        // the isSaving check, at the cost that the change may be missing after a restore.
        ft.commitAllowingStateLoss();
        titleView.setText(R.string.log_in_activity_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        Log.d(TAG, "onCreate");

        isSaving = false;
        // Replays a social login that arrived while state was being saved.
        showPendingLogin();

        FragmentManager fm = getSupportFragmentManager();
        // Chooses the starting fragment from the stored account and logs the matching analytics
        // view event.
        if (AccountManager.isLoggedIn()) {
            TranSappApplication.logEvent(
                    new AnalyticsEvents().accountViewEvent());
            isLoggedIn = true;

            Fragment userFragment = new UserFragment();
            Bundle args = new Bundle();
            args.putBoolean(getString(R.string.from_login_bundle_name), false);
            userFragment.setArguments(args);
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.activity_account_container, userFragment);
            // On recreation the fragment manager restores the previous fragment itself, so the
            // transaction is only committed on a fresh start; committing again would add a second
            // fragment to the container.
            if (savedInstanceState == null) ft.commit();
        } else {
            TranSappApplication.logEvent(
                    new AnalyticsEvents().loginViewEvent());
            isLoggedIn = false;
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.activity_account_container, new LoginFragment());
            if (savedInstanceState == null) ft.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Rebuilt on each menu creation with the title for the current login state; the fragment
        // callbacks later overwrite its text.
        titleView = new TextView(getApplicationContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleView.setLayoutParams(layoutParams);
        titleView.setTextColor(ContextCompat.getColor(this, R.color.onyx));
        titleView.setTextSize(20);
        if (AccountManager.isLoggedIn()) {
            titleView.setText(R.string.my_account);
        } else {
            titleView.setText(R.string.log_in_activity_title);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setCustomView(titleView);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        return true;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(TAG, "restoring");

        isSaving = false;
        showPendingLogin();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        isSaving = false;
        showPendingLogin();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "saving");

        // From here fragment commits are blocked until onStart, onResume, onRestoreInstanceState
        // or onCreate clears the flag.
        isSaving = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        isSaving = false;
        showPendingLogin();
        // Login state changed while stopped (for example, in another screen); the fragment for the
        // new state replaces the one shown.
        if (isLoggedIn != AccountManager.isLoggedIn()) {
            FragmentManager fm = getSupportFragmentManager();
            if (AccountManager.isLoggedIn()) {
                isLoggedIn = true;
                Fragment userFragment = new UserFragment();
                Bundle args = new Bundle();
                args.putBoolean(getString(R.string.from_login_bundle_name), false);
                userFragment.setArguments(args);
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.activity_account_container, userFragment);
                ft.commit();
            } else {
                isLoggedIn = false;
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.activity_account_container, new LoginFragment());
                ft.commit();
            }
        }
    }

    @Override
    public void onSocialNetworkLogin() {
        if (isSaving) {
            // the state is being saved, so the fragment switch is deferred until the activity is active again
            pendingSocialLogin = true;
        } else {
            Log.d(TAG, "onSocialNetworkLogin");
            FragmentManager fm = getSupportFragmentManager();
            Fragment nicknameFragment = new NicknameFragment();
            Bundle args = new Bundle();
            args.putBoolean(getString(R.string.from_login_bundle_name), true);
            nicknameFragment.setArguments(args);
            try {
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.activity_account_container, nicknameFragment);
                ft.commit();
            } catch (IllegalStateException stateException) {
                return;
            }
            // The title stays on login while the nickname is chosen; onTranSappLogin later
            // switches it to my_account.
            titleView.setText(R.string.log_in_activity_title);
        }
    }

    public void showPendingLogin() {
        if (pendingSocialLogin && !isSaving) {
            // The flag is cleared before the call so the replay happens once; because isSaving is
            // false here, onSocialNetworkLogin takes its committing branch.
            pendingSocialLogin = false;
            onSocialNetworkLogin();
        }
    }
}
