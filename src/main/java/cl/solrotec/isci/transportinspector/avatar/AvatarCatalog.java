/*
 * Holds two fixed arrays that are built once in a static block when the class loads: bus avatars
 * and plain avatars. Each bus avatar has a body drawable, a color drawable, and title and
 * description string resources. Each plain avatar has a single drawable. Every entry carries an id
 * and the level it needs, which is the last constructor argument for plain avatars and the fourth
 * for buses.
 */
package cl.solrotec.isci.transportinspector.avatar;

import cl.solrotec.isci.transportinspector.R;

public final class AvatarCatalog {
    /**
     * Ids run from 1 to 6 in array order, so the bus with id n sits at index n - 1.
     */
    public static final BusAvatar[] busAvatars;
    /**
     * Ids run from 1 to 10 in array order, so the avatar with id n sits at index n - 1.
     */
    public static final Avatar[] avatars;

    static {
        // The fourth argument, the level a bus needs, rises with each entry (1, 2, 4, 6, 8, 10);
        // keep it ascending when inserting a bus.
        busAvatars = new BusAvatar[]{
                new BusAvatar(1, R.drawable.bus_activo_base_body, R.drawable.bus_activo_base_color, 1, R.string.avatar_bus1_title, R.string.avatar_bus1_description),
                new BusAvatar(2, R.drawable.bus_bala_body, R.drawable.bus_bala_color, 2, R.string.avatar_bus2_title, R.string.avatar_bus2_description),
                new BusAvatar(3, R.drawable.bus_combi_body, R.drawable.bus_combi_color, 4, R.string.avatar_bus3_title, R.string.avatar_bus3_description),
                new BusAvatar(4, R.drawable.bus_nave_body, R.drawable.bus_nave_color, 6, R.string.avatar_bus4_title, R.string.avatar_bus4_description),
                new BusAvatar(5, R.drawable.bus_ovni_body, R.drawable.bus_ovni_color, 8, R.string.avatar_bus5_title, R.string.avatar_bus5_description),
                new BusAvatar(6, R.drawable.bus_tanque_body, R.drawable.bus_tanque_color, 10, R.string.avatar_bus6_title, R.string.avatar_bus6_description)
        };

        // The third argument is the required level, going by BusAvatar's call to the same
        // constructor. It never decreases down the list (1, 2, 2, 3 … 9), and avatars 2 and 3
        // share level 2.
        avatars = new Avatar[]{
                new Avatar(1, R.drawable.avatar_ninja, 1),
                new Avatar(2, R.drawable.avatar_astronauta, 2),
                new Avatar(3, R.drawable.avatar_detective, 2),
                new Avatar(4, R.drawable.avatar_dino, 3),
                new Avatar(5, R.drawable.avatar_hipster, 4),
                new Avatar(6, R.drawable.avatar_hulk, 5),
                new Avatar(7, R.drawable.avatar_outdoor, 6),
                new Avatar(8, R.drawable.avatar_pixel, 7),
                new Avatar(9, R.drawable.avatar_robot, 8),
                new Avatar(10, R.drawable.avatar_runner, 9)
        };
    }
}
