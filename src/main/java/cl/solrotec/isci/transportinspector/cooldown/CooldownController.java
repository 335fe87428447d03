package cl.solrotec.isci.transportinspector.cooldown;

import android.content.Context;
import android.content.SharedPreferences;

import cl.solrotec.isci.transportinspector.TranSappApplication;

import java.util.List;

/**
 * Keeps the report cooldowns in their own preferences file, each as "status|savedAt" under its
 * key.
 */
public class CooldownController {

    /**
     * Fetched on each call through the application context, so it works with no activity alive.
     */
    private static SharedPreferences preferences() {
        return TranSappApplication.getAppContext().getSharedPreferences("report_cooldowns", Context.MODE_PRIVATE);
    }

    /** A key never saved gives an inactive cooldown. */
    public static ReportCooldown loadCooldown(String key) {
        // A saved value is "status|savedAt". The "0|0" default loads with savedAt 0, which is long
        // past, so its shadowLevel is 0.
        String[] value = preferences().getString(key, "0|0").split("\\|");
        return new ReportCooldown(key, Integer.parseInt(value[0]), Long.parseLong(value[1]));
    }

    public static void saveCooldowns(List<ReportCooldown> cooldowns) {
        SharedPreferences.Editor editor = preferences().edit();
        for (ReportCooldown cooldown : cooldowns) {
            editor.putString(cooldown.key, cooldown.status + "|" + cooldown.savedAt);
        }
        // One editor writes the whole list in a single apply. Keys not in the list keep their
        // values, and an empty list changes nothing.
        editor.apply();
    }
}
