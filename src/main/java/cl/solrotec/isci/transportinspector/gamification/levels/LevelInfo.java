/*
 * Holds one gamification level, with its name, score range and position, usually parsed from JSON
 * by fromJson. The instance getters map the position to one of four tiers: below 4, 4 to 6, 7 to
 * 9, and 10 or more. Each tier has its own background, star colour, colour and level drawable. The
 * static getLevelIcon instead gives each position from 2 to 10 its own icon.
 */
package cl.solrotec.isci.transportinspector.gamification.levels;

import cl.solrotec.isci.transportinspector.R;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LevelInfo {

    private long minScore;
    private long maxScore;
    protected String name;
    private int position;

    /**
     * The argument order is name, max, min, position, and fromJson passes them in that order even
     * though it reads the minimum first.
     */
    public LevelInfo(String name, long maxScore, long minScore, int position) {
        this.name = name;
        this.maxScore = maxScore;
        this.minScore = minScore;
        this.position = position;
    }

    /**
     * All four keys are required; a missing key or a value of the wrong type throws JSONException.
     */
    public static LevelInfo fromJson(JSONObject json) throws JSONException {
        long minScore = json.getLong("minScore");
        long maxScore = json.getLong("maxScore");
        String name = json.getString("name");
        int position = json.getInt("position");

        return new LevelInfo(name, maxScore, minScore, position);
    }

    public int getBackgroundDrawable() {
        // Example: position 5 fails position < 4 but passes position < 7, so it gets bg_plata;
        // position 10 and above fall through to bg_max.
        if (position < 4) {
            return R.drawable.bg_bronce;
        } else if (position < 7) {
            return R.drawable.bg_plata;
        } else if (position < 10) {
            return R.drawable.bg_oro;
        } else {
            return R.drawable.bg_max;
        }
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }

    public int getStarColor() {

        if (position < 4) {
            return R.color.level_color1_star;
        } else if (position < 7) {
            return R.color.level_color2_star;
        } else if (position < 10) {
            return R.color.level_color3_star;
        } else {
            return R.color.level_color4_star;
        }

    }

    public int getColor() {
        if (position < 4) {
            return R.color.level_color1;
        } else if (position < 7) {
            return R.color.level_color2;
        } else if (position < 10) {
            return R.color.level_color3;
        } else {
            return R.color.level_color4;
        }
    }

    public long getMaxScore() {
        return maxScore;
    }

    public long getMinScore() {
        return minScore;
    }

    public int getLevelDrawable() {

        if (position < 4) {
            return R.drawable.simple_lvlbajo;
        } else if (position < 7) {
            return R.drawable.simple_lvlmedio;
        } else if (position < 10) {
            return R.drawable.simple_lvlalto;
        } else {
            return R.drawable.simple_lvlmax;
        }

    }


    public String getFormattedMaxScore() {
        // Locale.US groups thousands with commas, which are then turned into dots, so 1234567
        // becomes "1.234.567".
        return String.format(Locale.US, "%,d", maxScore).replaceAll(",", ".");
    }

    /**
     * Depends only on the position passed in, not on an instance; 1, 0, negative values and
     * anything above 10 all give lvl1.
     */
    public static int getLevelIcon(int position) {

        switch (position) {
            case 2:
                return R.drawable.lvl2;
            case 3:
                return R.drawable.lvl3;
            case 4:
                return R.drawable.lvl4;
            case 5:
                return R.drawable.lvl5;
            case 6:
                return R.drawable.lvl6;
            case 7:
                return R.drawable.lvl7;
            case 8:
                return R.drawable.lvl8;
            case 9:
                return R.drawable.lvl9;
            case 10:
                return R.drawable.lvl10;
            default:
                return R.drawable.lvl1;
        }
    }
}
