/*
 * Base for session providers; keeps the listener and the subclass's simple name as sessionName.
 */
package cl.solrotec.isci.transportinspector.account.session;

public abstract class BaseSession {
    protected final SessionListener listener;
    protected final String sessionName;

    protected BaseSession(SessionListener listener) {
        this.listener = listener;
        sessionName = this.getClass().getSimpleName();
    }
}
