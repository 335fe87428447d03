/*
 * Splash step that loads the user's account before the app continues. It passes itself as the
 * listener to AccountStorage.loadAccount, and both the loaded and the error callback finish the
 * step. The splash therefore goes on whether loading works or not, and the loaded RankedUser is
 * not kept here.
 */
package cl.solrotec.isci.transportinspector.splashScreen;

import android.app.Activity;
import android.content.Intent;

import cl.solrotec.isci.transportinspector.account.AccountStorage;
import cl.solrotec.isci.transportinspector.user.ranking.RankedUser;
import cl.solrotec.isci.transportinspector.api.ServerStatus;
import cl.solrotec.isci.transportinspector.gamification.ui.callbacks.UserListener;

class GamificationStartTask extends SplashStep implements UserListener{

    GamificationStartTask(Activity context, StepCallback callback) {
        super(context, callback);
    }

    @Override
    public void onError(ServerStatus status) {
        // A server error does not stop the splash.
        finishStep();
    }

    @Override
    public void start() {

        // The step ends only when AccountStorage calls onUserLoaded or onError.
        new AccountStorage().loadAccount(this);

    }

    @Override
    public void onUserLoaded(RankedUser rankedUser) {
        finishStep();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

}
