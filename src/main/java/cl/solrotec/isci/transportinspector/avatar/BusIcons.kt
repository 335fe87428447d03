/*
 * Maps numeric bus, style and stop type codes to drawable resource ids and stop image names.
 * getBusStyle takes its pair either from getBusIcon's table, keyed by the type, or from a fixed
 * drawable pair chosen by style id, so the type argument only matters for style ids 0, 1 and
 * unmatched ids. getBusActiveIcon is a shortcut into the same table. None of the lookups can fail,
 * because every when has a fallback branch.
 */
package cl.solrotec.isci.transportinspector.avatar

import cl.solrotec.isci.transportinspector.R

class BusIcons {
    companion object BusIconLookup{

        /**
         * Style ids 0 and 1 both use the type's table entry and differ only in taking its
         * activeIcon or its plain icon. Ids 2 to 6 ignore the type and pass a third argument of
         * false, where the table-based branches use BusStyle's two-argument form.
         */
        fun getBusStyle(type: Int, id: Int): BusStyle{

            when(id){
                0 -> {
                    return BusStyle(BusIcons.getBusIcon(type).activeIcon,
                            BusIcons.getBusIcon(type).bodyIcon)
                }
                1 -> {
                    return BusStyle(BusIcons.getBusIcon(type).icon,
                            BusIcons.getBusIcon(type).bodyIcon)
                }
                2 -> {
                    return BusStyle(R.drawable.bus_bala_color, R.drawable.bus_bala_body, false)
                }
                3 -> {
                    return BusStyle(R.drawable.bus_combi_color, R.drawable.bus_combi_body, false)
                }
                4 -> {
                    return BusStyle(R.drawable.bus_nave_color, R.drawable.bus_nave_body, false)
                }
                5 -> {
                    return BusStyle(R.drawable.bus_ovni_color, R.drawable.bus_ovni_body, false)
                }
                6 -> {
                    return BusStyle(R.drawable.bus_tanque_color, R.drawable.bus_tanque_body, false)
                }
                else -> {
                    // Any style id outside 0 to 6, including negatives, gets the same pair as id
                    // 0.
                    return BusStyle(BusIcons.getBusIcon(type).activeIcon,
                            BusIcons.getBusIcon(type).bodyIcon)
                }
            }
        }

        /**
         * The table has no entries for 8 and 9, so those ids, any id above 11 and negative ids all
         * take the regional pair.
         */
        fun getBusIcon(id: Int): BusIcon {
            return when(id){
                0 -> BusIcon(R.drawable.bus_red, R.drawable.bus_red_active, true)
                1 -> BusIcon(R.drawable.bus_calama, R.drawable.bus_calama_active, true)
                2 -> BusIcon(R.drawable.bus_subus, R.drawable.bus_subus_active, true)
                3 -> BusIcon(R.drawable.bus_vule, R.drawable.bus_vule_active, true)
                4 -> BusIcon(R.drawable.bus_express, R.drawable.bus_express_active, true)
                5 -> BusIcon(R.drawable.bus_metbus, R.drawable.bus_metbus_active, true)
                6 -> BusIcon(R.drawable.bus_redbus, R.drawable.bus_redbus_active, true)
                7 -> BusIcon(R.drawable.bus_stp, R.drawable.bus_stp_active, true)
                10 -> BusIcon(R.drawable.bus_lareina, R.drawable.bus_lareina_active, true)
                11 -> BusIcon(R.drawable.bus_quintero, R.drawable.bus_quintero_active, true)
                else -> BusIcon(R.drawable.bus_regional, R.drawable.bus_regional_activo, true)
            }
        }

        fun getBusActiveIcon(id: Int): Int {
            return getBusIcon(id).activeIcon
        }

        /**
         * A busId of 1 always gives the metro map icon. typeId is read only when busId is 3: for
         * example, (3, 1) gives paradero_lareina and (3, 0) gives the generic stop icon.
         */
        fun getBusStopIcon(busId: Int, typeId: Int): Int {
            return when(busId){
                1 -> R.drawable.icono_metro_mapa
                3 -> if(typeId == 1) R.drawable.paradero_lareina else R.drawable.iconos_paradero_mapa
                else -> R.drawable.iconos_paradero_mapa
            }
        }

        /**
         * Only the pair busId 3 with typeId 1 yields "busstop-image-3-1". Every other pair,
         * including busId 1, returns "busstop-image-3-0".
         */
        fun getBusStopImageName(busId: Int, typeId: Int): String {
            if(busId == 3){
                if(typeId == 1)
                    return "busstop-image-3-1"
            }
            return "busstop-image-3-0"
        }
    }

}
