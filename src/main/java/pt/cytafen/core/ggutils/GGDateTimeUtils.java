package pt.cytafen.core.ggutils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GGDateTimeUtils {

    /**
     * Formats the date with a SimpleDateFormat pattern in the default locale.
     */
    public static String getFormatedDateTime(String pattern, Date date) {
        // A new formatter per call, as SimpleDateFormat instances must not be shared across
        // threads.
        return new SimpleDateFormat(pattern).format(date);
    }
}
