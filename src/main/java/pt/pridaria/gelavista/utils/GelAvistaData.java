/*
 * Gathers the app's fixed data about sightings. It stores and reads the start and end values of
 * the last sync in the "syncparams" preferences, maps sighting-count codes and zone codes to
 * display labels, and exposes the preference file and key names of the sightings filter so other
 * classes use the same keys.
 */
package pt.pridaria.gelavista.utils;

import android.content.Context;
import android.content.SharedPreferences;

import pt.pridaria.gelavista.R;

public class GelAvistaData
{
    private static final String PREFS_SYNCPARAMS         = "syncparams";
    private static final String PREFS_SYNCPARAMS_DINI    = "spdini";
    private static final String PREFS_SYNCPARAMS_DFIM    = "spdfim";

    /**
     * Both values go into one editor and are applied together, so they are saved as a single pair.
     */
    public static void updateSyncDates(Context ctx, long dini, long dfim)
    {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(PREFS_SYNCPARAMS, Context.MODE_PRIVATE).edit();

        editor.putLong(PREFS_SYNCPARAMS_DINI, dini);
        editor.putLong(PREFS_SYNCPARAMS_DFIM, dfim);

        editor.apply();
    }

    public static long[] getSyncDates(Context ctx)
    {   //index 0 == dini ; index 1 == dfim
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_SYNCPARAMS, Context.MODE_PRIVATE);

        // Returns -1 for a value that was never stored, so a result of {-1, -1} means no sync
        // dates have been saved.
        return new long[] {prefs.getLong(PREFS_SYNCPARAMS_DINI, -1L),
                           prefs.getLong(PREFS_SYNCPARAMS_DFIM, -1L)};
    }

///Navistings items
    private static final int NAVIST_ZERO  = 0;       //  0
    private static final int NAVIST_ONE   = 1;       //  1
    private static final int NAVIST_2_5   = 2;       //  2-5
    private static final int NAVIST_6_10  = 3;       //  6-10
    private static final int NAVIST_11_50 = 4;       //  11-50
    private static final int NAVIST_50    = 5;       //  +50
    private static final int NAVIST_100   = 6;       //  +100
    private static final int NAVIST_1000  = 7;       //  +1000

    /**
     * Lists every count code in display order. Iterating it and calling getLabelForNAvist gives
     * "0", "1", "2-5" and so on up to "+1000".
     */
    public static final int[] SPECIE_N_AVISTS = { NAVIST_ZERO,
                                                  NAVIST_ONE,
                                                  NAVIST_2_5,
                                                  NAVIST_6_10,
                                                  NAVIST_11_50,
                                                  NAVIST_50,
                                                  NAVIST_100,
                                                  NAVIST_1000};

    /**
     * Any code outside 0 to 7 returns an empty string instead of failing.
     */
    public static String getLabelForNAvist(int navist)
    {
        switch(navist)
        {
            case NAVIST_ZERO:
                return "0";
            case NAVIST_ONE:
                return "1";
            case NAVIST_2_5:
                return "2-5";
            case NAVIST_6_10:
                return "6-10";
            case NAVIST_11_50:
                return "11-50";
            case NAVIST_50:
                return "+50";
            case NAVIST_100:
                return "+100";
            case NAVIST_1000:
                return "+1000";
            default: return "";
        }
    }

///Zonas de avistamentos
    public static final int ZONE_PRAIA = 1;
    public static final int ZONE_MAR = 2;

    /**
     * Labels come from string resources, so they follow the device locale. An unknown zone returns
     * "".
     */
    public static String getLabelForZone(Context ctx, int zone)
    {
        switch(zone)
        {
            case ZONE_PRAIA:
                return ctx.getString(R.string.avist_zone_praia);
            case ZONE_MAR:
                return ctx.getString(R.string.avist_zone_mar);
            default: return "";
        }
    }

///Avistamentos params
    public static final String PREFS_AVISTSFILTER                       = "avistfilter";
    public static final String PREFS_AVISTSFILTER_INVISIBLENAVISTS      = "navists";
    public static final String PREFS_AVISTSFILTER_INVISIBLESPECS        = "specs";
    public static final String PREFS_AVISTSFILTER_ZONE_BEACH            = "zbeach";
    public static final String PREFS_AVISTSFILTER_ZONE_SEA              = "zsea";


}
