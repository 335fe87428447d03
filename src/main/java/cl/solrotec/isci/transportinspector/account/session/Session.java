/*
 * Holds one login's account info and draws its avatar from the stored URI and name. A static field
 * marks the current session. Subclasses decide what onAccountRemoved does, and AccountManager
 * calls it when a login fails or logout starts.
 */
package cl.solrotec.isci.transportinspector.account.session;

import agency.tango.android.avatarview.views.AvatarView;

import cl.solrotec.isci.transportinspector.avatar.AvatarImageLoader;

/**
 * An abstract representation of the current user session type.
 */
public abstract class Session {
    /**
     * Shared by all instances; stays null until setCurrent is called.
     */
    private static Session current;

    private final AvatarImageLoader avatarRenderer;
    public final String type;
    private final AccountInfo info;

    public Session(AccountInfo info) {
        this.info = info;
        this.type = info.getType();
        avatarRenderer = new AvatarImageLoader();
    }

    public static void setCurrent(Session current) {
        Session.current = current;
    }

    public static Session getCurrent() {
        return current;
    }

    public AccountInfo getInfo() {
        return info;
    }

    public void showAvatar(AvatarView view) {
        avatarRenderer.loadFromUri(view, info.getUri(), info.getName());
    }

    /**
     * Called when the session gets invalidated
     */
    public abstract void onAccountRemoved();
}
