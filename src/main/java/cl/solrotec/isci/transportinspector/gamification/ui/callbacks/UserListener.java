package cl.solrotec.isci.transportinspector.gamification.ui.callbacks;

import cl.solrotec.isci.transportinspector.api.ServerStatus;
import cl.solrotec.isci.transportinspector.user.ranking.RankedUser;

/**
 * Result of loading or signing in a user; a null user means there was no saved account.
 */
public interface UserListener {
    /**
     * Check user for null before reading it.
     */
    void onUserLoaded(RankedUser user);

    /**
     * Loading or sign-in failed, with the server's status.
     */
    void onError(ServerStatus error);
}
