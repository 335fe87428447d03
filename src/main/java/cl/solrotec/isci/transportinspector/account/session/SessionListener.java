/*
 * Callbacks that report whether a session became ready or failed, naming the session.
 */
package cl.solrotec.isci.transportinspector.account.session;

import cl.solrotec.isci.transportinspector.api.ServerStatus;

public interface SessionListener {
    void onSessionReady(Session session);

    void onSessionError(ServerStatus error, String sessionName);
}
