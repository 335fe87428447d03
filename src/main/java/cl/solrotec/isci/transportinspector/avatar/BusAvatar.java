/*
 * An avatar that has two drawables, a body and a color layer, plus title and description string
 * resources. Its body drawable is also handed to Avatar as that class's single drawable.
 */
package cl.solrotec.isci.transportinspector.avatar;

import androidx.annotation.StringRes;

public class BusAvatar extends Avatar {
    private int bodyDrawable;
    private int colorDrawable;

    public final int title;
    public final int description;

    /**
     * Package-private, so only code in this package, such as AvatarCatalog, can create bus
     * avatars.
     */
    BusAvatar(int id, int bodyDrawable, int colorDrawable, int requiredLevel, @StringRes int title, @StringRes int description) {
        super(id, bodyDrawable, requiredLevel);
        this.bodyDrawable = bodyDrawable;
        this.colorDrawable = colorDrawable;
        this.title = title;
        this.description = description;
    }

    public int getBodyDrawable() {
        return bodyDrawable;
    }

    public int getColorDrawable() {
        return colorDrawable;
    }
}
