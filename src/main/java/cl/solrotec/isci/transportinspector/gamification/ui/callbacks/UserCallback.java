package cl.solrotec.isci.transportinspector.gamification.ui.callbacks;

import cl.solrotec.isci.transportinspector.user.ranking.RankedUser;

/**
 * Told of each change of the signed-in user, such as a new score.
 */
public interface UserCallback {
    /**
     * May be called again for each later change.
     */
    void onUser(RankedUser user);
}
