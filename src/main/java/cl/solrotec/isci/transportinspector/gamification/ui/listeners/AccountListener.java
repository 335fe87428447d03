package cl.solrotec.isci.transportinspector.gamification.ui.listeners;

import cl.solrotec.isci.transportinspector.gamification.ui.callbacks.UserCallback;
import cl.solrotec.isci.transportinspector.user.ranking.RankedUser;

/**
 * A screen that shows the signed-in account; it is registered with AccountManager.setScoreListener.
 */
public interface AccountListener extends UserCallback {
    void onAccountUpdated(RankedUser account);

    @Override
    default void onUser(RankedUser user) {
        onAccountUpdated(user);
    }
}
