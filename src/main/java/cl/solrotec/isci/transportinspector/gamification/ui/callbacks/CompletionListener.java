package cl.solrotec.isci.transportinspector.gamification.ui.callbacks;

import cl.solrotec.isci.transportinspector.api.ServerStatus;

/**
 * Result of a request that returns no data.
 */
public interface CompletionListener {
    /**
     * The request succeeded; no data comes with it.
     */
    void onComplete();

    /**
     * The request failed, with the server's status.
     */
    void onError(ServerStatus error);
}
