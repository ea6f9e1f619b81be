package pt.cytafen.core.gggoogmaps;

import java.util.Locale;

public class GGGoogMapUtils {

    /**
     * Formats a position as degrees, minutes and seconds with one decimal, e.g.
     * 38.7223, -9.1393 gives 38°43'20.3"N 9°8'21.5"W.
     */
    public static String format_coords_in_degrees(double lat, double lon) {
        // Zero latitude counts as N and zero longitude as E.
        return dms(lat, lat < 0 ? 'S' : 'N') + " " + dms(lon, lon < 0 ? 'W' : 'E');
    }

    private static String dms(double value, char hemisphere) {
        // Rounded once to tenths of a second, so the seconds never show 60.0.
        long t = Math.round(Math.abs(value) * 36000);
        // t counts tenths of a second, 36000 to a degree and 600 to a minute, e.g. 38.7223 gives t
        // = 1394003, so 38°, 43', 20.3".
        return String.format(Locale.US, "%d°%d'%d.%d\"%c", t / 36000, t % 36000 / 600
                , t % 600 / 10, t % 10, hemisphere);
    }
}
