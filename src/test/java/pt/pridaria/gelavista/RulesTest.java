/*
 * Checks two rules of the app outside any screen: how coordinates are written in degrees, minutes
 * and seconds, and which sightings LocalDB.getAvists returns under each filter value kept in
 * SharedPreferences. A third test checks the status reported when no server answers.
 */
package pt.pridaria.gelavista;

import static org.junit.Assert.assertEquals;
import static pt.cytafen.core.gggoogmaps.GGGoogMapUtils.format_coords_in_degrees;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pt.cytafen.core.ggutils.server.GGAsyncTaskResult;
import pt.pridaria.gelavista.server.GelAvistaAPI;
import pt.pridaria.gelavista.sqlite.LocalDB;
import pt.pridaria.gelavista.utils.GelAvistaData;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /** Rule: degrees, minutes and seconds to a tenth, hemisphere letters, rounding carried up. */
    @Test
    public void formatsCoordsInDegrees() {
        // 0.7223 × 60 = 43.338, so 43'; 0.338 × 60 = 20.28, shown as 20.3".
        assertEquals("38°43'20.3\"N 9°8'21.5\"W", format_coords_in_degrees(38.7223, -9.1393));
        assertEquals("33°52'7.7\"S 151°12'33.5\"E", format_coords_in_degrees(-33.8688, 151.2093));
        assertEquals("0°0'0.0\"N 0°0'0.0\"E", format_coords_in_degrees(0, 0));
        // 0.0166555 × 60 = 0.99933', i.e. 0' 59.96", which rounds to 60.0" and carries to 1'0.0";
        // -10.99999999 carries the same way up to 11°0'.
        assertEquals("0°1'0.0\"N 11°0'0.0\"W", format_coords_in_degrees(0.0166555, -10.99999999));
    }

    private static List<Long> avists() {
        List<Long> ids = new ArrayList<>();
        Cursor c = new LocalDB(TestSupport.app()).getAvists();
        // Column 1 of the cursor holds the sighting id that the assertions compare.
        while (c.moveToNext())
            ids.add(c.getLong(1));
        c.close();
        return ids;
    }

    /** Rule: LocalDB.getAvists shows all sightings by default and leaves out hidden zones, counts and species. */
    @Test
    public void avistsFilter() {
        // Sighting 10 has only the first zone flag, 11 only the second, 12 both; their counts are
        // 1, 3 and 5, and their species 1, 2 and both.
        TestSupport.addAvist(10, 1, true, false, 38, -9, 1, 1);
        TestSupport.addAvist(11, 1, false, true, 39, -9, 3, 2);
        TestSupport.addAvist(12, 1, true, true, 40, -9, 5, 1, 2);
        SharedPreferences p = TestSupport.app().getSharedPreferences(GelAvistaData.PREFS_AVISTSFILTER, Context.MODE_PRIVATE);
        assertEquals(List.of(10L, 11L, 12L), avists());
        p.edit().putBoolean(GelAvistaData.PREFS_AVISTSFILTER_ZONE_SEA, false).commit();
        assertEquals(List.of(11L, 12L), avists());
        p.edit().putBoolean(GelAvistaData.PREFS_AVISTSFILTER_ZONE_BEACH, false).commit();
        assertEquals(List.of(), avists());
        // clear() first restores every default, so both zones show again; hiding counts 1 and 5
        // leaves only sighting 11, with count 3.
        p.edit().clear().putString(GelAvistaData.PREFS_AVISTSFILTER_INVISIBLENAVISTS, "1,5").commit();
        assertEquals(List.of(11L), avists());
        p.edit().clear().putString(GelAvistaData.PREFS_AVISTSFILTER_INVISIBLESPECS, "2").commit();
        // Hiding species 2 drops 11, which lists only species 2, but keeps 12 because species 1 is
        // still shown; a sighting goes only when all its species are hidden.
        assertEquals(List.of(10L, 12L), avists());
        p.edit().putString(GelAvistaData.PREFS_AVISTSFILTER_INVISIBLESPECS, "1,2").commit();
        assertEquals(List.of(), avists());
    }

    /** Rule: with no server the sync and the JSON requests end in ERROR_NO_CONECTION. */
    @Test
    public void noServerGivesNoConnection() throws Exception {
        TestSupport.serverDown();
        // Each row is an API action followed by its arguments: the sync takes none, the JSON post
        // takes a path and an empty body.
        String[][] calls = {{GelAvistaAPI.ACTION_SYNC}, {GelAvistaAPI.ACTION_POSTJSON, "/apiv2/ausr/profile/", ""}};
        for (String[] call : calls)
            assertEquals(GGAsyncTaskResult.RESPONSE_STATUS.ERROR_NO_CONECTION, TestSupport.call(call).getStatus());
    }
}
