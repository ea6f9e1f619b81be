/*
 * Defines the local SQLite schema, a specs table, an avists table and a join table linking them,
 * along with the read queries used on it. The column constants are public statics, so GelAvistaAPI
 * writes rows under the same names these queries read. Each query returns a raw Cursor with rowid
 * exposed as _id, and closing it is left to the caller. getAvists builds its filter from shared
 * preferences, so its result changes with the user's saved filter settings.
 */
package pt.pridaria.gelavista.sqlite;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import pt.cytafen.core.ggutils.sqlite.GGSQLiteDB;
import pt.cytafen.core.ggutils.sqlite.SQLiteColumn;
import pt.cytafen.core.ggutils.sqlite.SQLiteTable;
import pt.pridaria.gelavista.utils.GelAvistaData;

public class LocalDB extends GGSQLiteDB {
    public static final String TABLE_SPECS = "t_specs";
    public static final String TABLE_AVISTS = "t_avists";
    public static final String TABLE_AVISTSSPECS = "t_avists_specs";
    public static final SQLiteColumn COLUMN_SPEC_SERVERID = new SQLiteColumn("sid", "INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_SPEC_NAME = new SQLiteColumn("name", "TEXT NOT NULL");
    public static final SQLiteColumn COLUMN_SPEC_DESCR = new SQLiteColumn("descr", "TEXT");
    public static final SQLiteColumn COLUMN_SPEC_AVALABLE_FOR_AVIST = new SQLiteColumn("canreport", "INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_SPEC_AVALABLE_FOR_INFO = new SQLiteColumn("caninfo", "INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_SPEC_PICS = new SQLiteColumn("pics", "TEXT");
    public static final SQLiteColumn COLUMN_SPEC_ICON = new SQLiteColumn("ico", "TEXT");
    public static final SQLiteColumn COLUMN_SPEC_SHOWICON = new SQLiteColumn("sico", "INTEGER NOT NULL");
    /**
     * The sync writes "pos" from a JSON string, and INTEGER affinity makes SQLite store numeric
     * text such as "3" as the number 3, so ORDER BY pos sorts numerically.
     */
    public static final SQLiteColumn COLUMN_SPEC_POSITION = new SQLiteColumn("pos", "INTEGER");
    public static final SQLiteColumn COLUMN_SPEC_ITALICNAME = new SQLiteColumn("italic", "INTEGER NOT NULL");
    /**
     * Uses the same name "sid" as COLUMN_SPEC_SERVERID; the two live in different tables, so there
     * is no clash.
     */
    public static final SQLiteColumn COLUMN_AVIST_SERVERID = new SQLiteColumn("sid", "INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_AVIST_DATETIME = new SQLiteColumn("dh", "INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_AVIST_ONSEA = new SQLiteColumn("sea", "INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_AVIST_ONBEACH = new SQLiteColumn("beach", "INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_AVIST_LAT = new SQLiteColumn("lat", "REAL");
    public static final SQLiteColumn COLUMN_AVIST_LON = new SQLiteColumn("lon", "REAL");
    public static final SQLiteColumn COLUMN_AVIST_NAVISTS = new SQLiteColumn("navists", "INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_AVIST_ATTACHS = new SQLiteColumn("atts", "TEXT");
    public static final SQLiteColumn COLUMN_AVIST_OBS = new SQLiteColumn("obs", "TEXT");

    /**
     * Both join columns hold server ids, not local rowids, and have no uniqueness constraint.
     */
    public static final SQLiteColumn COLUMN_AVISTSPEC_SPECID = new SQLiteColumn("spec", "INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_AVISTSPEC_AVISTID = new SQLiteColumn("avist", "INTEGER NOT NULL");
    private final Context _ctx;
    public LocalDB(Context context) {
        super(context, "local.db", 2, 2);
        _ctx=context;
    }

    @Override
    protected String[] getCreateTableScripts() {
        SQLiteTable tSpecs = new SQLiteTable(TABLE_SPECS,
                new SQLiteColumn[]{COLUMN_SPEC_SERVERID, COLUMN_SPEC_NAME, COLUMN_SPEC_DESCR, COLUMN_SPEC_AVALABLE_FOR_AVIST
                        , COLUMN_SPEC_AVALABLE_FOR_INFO, COLUMN_SPEC_PICS, COLUMN_SPEC_ICON
                        , COLUMN_SPEC_SHOWICON, COLUMN_SPEC_POSITION, COLUMN_SPEC_ITALICNAME});
        SQLiteTable tAvists = new SQLiteTable(TABLE_AVISTS,
                new SQLiteColumn[]{COLUMN_AVIST_SERVERID, COLUMN_AVIST_DATETIME, COLUMN_AVIST_ONSEA, COLUMN_AVIST_ONBEACH
                        , COLUMN_AVIST_LAT, COLUMN_AVIST_LON, COLUMN_AVIST_NAVISTS , COLUMN_AVIST_ATTACHS, COLUMN_AVIST_OBS});
        SQLiteTable tAvistsSpecs = new SQLiteTable(TABLE_AVISTSSPECS,
                new SQLiteColumn[]{COLUMN_AVISTSPEC_SPECID, COLUMN_AVISTSPEC_AVISTID});

        // The scripts are returned in table order and declare no foreign keys, so nothing in the
        // schema ties join rows to existing specs or avists.
        return new String[]{tSpecs.getSQLiteScript(), tAvists.getSQLiteScript(), tAvistsSpecs.getSQLiteScript()};
    }

    /**
     * The rowid is aliased to _id because Android's CursorAdapter requires a column with that
     * name.
     */
    private final String[] SELECT_SPECS = new String[]{"rowid AS _id", COLUMN_SPEC_SERVERID.getName()
            , COLUMN_SPEC_NAME.getName(), COLUMN_SPEC_DESCR.getName(), COLUMN_SPEC_AVALABLE_FOR_AVIST.getName()
            , COLUMN_SPEC_PICS.getName(), COLUMN_SPEC_ICON.getName(), COLUMN_SPEC_AVALABLE_FOR_INFO.getName()
            , COLUMN_SPEC_POSITION.getName(), COLUMN_SPEC_ITALICNAME.getName(), COLUMN_SPEC_SHOWICON.getName()};

    private final String[] SELECT_AVISTS = new String[]{"rowid AS _id", COLUMN_AVIST_SERVERID.getName()
            , COLUMN_AVIST_DATETIME.getName(), COLUMN_AVIST_ONSEA.getName(), COLUMN_AVIST_ONBEACH.getName()
            , COLUMN_AVIST_LAT.getName(), COLUMN_AVIST_LON.getName(), COLUMN_AVIST_NAVISTS.getName()
            , COLUMN_AVIST_ATTACHS.getName(), COLUMN_AVIST_OBS.getName()};

    /**
     * Only specs flagged caninfo=1 are returned, ordered by the server-supplied position.
     */
    public Cursor getSpecsForInfoList() {
        return getDB().query(TABLE_SPECS, SELECT_SPECS, COLUMN_SPEC_AVALABLE_FOR_INFO.getName() + "=1", new String[]{}
                , null, null, COLUMN_SPEC_POSITION.getName());
    }
    public Cursor getSpec(long spec_id) {
        return getDB().query(TABLE_SPECS, SELECT_SPECS, COLUMN_SPEC_SERVERID + "=?", new String[]{spec_id+""}
                , null, null, COLUMN_SPEC_NAME.getName());
    }
    public Cursor getSpecsForReport() {
        return getDB().query(TABLE_SPECS, SELECT_SPECS, COLUMN_SPEC_AVALABLE_FOR_AVIST.getName() + "=1", new String[]{}
                , null, null, COLUMN_SPEC_POSITION.getName());
    }
    /**
     * Matches specs whose server id appears in a join row for the given avist server id, ordered
     * by position.
     */
    public Cursor getSpecsForAvist(long avistid) {
        return getDB().query(TABLE_SPECS, SELECT_SPECS, COLUMN_SPEC_SERVERID +" IN (SELECT " + COLUMN_AVISTSPEC_SPECID +" FROM " + TABLE_AVISTSSPECS + " WHERE " + COLUMN_AVISTSPEC_AVISTID +"=?)", new String[]{avistid+""}
                , null, null, COLUMN_SPEC_POSITION.getName());
    }
    /**
     * Builds a WHERE clause in three parts. First, navists must not be in the hidden list. Second,
     * a zone term starts as sea=-1, which never matches the stored 0/1, so OR terms can be
     * appended. With both prefs true it reads "sea=-1 OR sea=1 OR beach=1"; with both false no row
     * matches. Third, the avist needs at least one join row whose spec is not hidden.
     */
    public Cursor getAvists () {
        final SharedPreferences pref = _ctx.getSharedPreferences(GelAvistaData.PREFS_AVISTSFILTER,Context.MODE_PRIVATE);
        String wh = COLUMN_AVIST_ONSEA +"=-1";
        if (pref.getBoolean(GelAvistaData.PREFS_AVISTSFILTER_ZONE_SEA,true))
            wh+=" OR "+ COLUMN_AVIST_ONSEA +"=1";
        if (pref.getBoolean(GelAvistaData.PREFS_AVISTSFILTER_ZONE_BEACH,true))
            wh+=" OR "+ COLUMN_AVIST_ONBEACH +"=1";
        // The two pref strings are spliced into the SQL as they are, so they must be
        // comma-separated numbers such as "2,5"; the default "-1" hides nothing.
        wh=COLUMN_AVIST_NAVISTS +" NOT IN ("+pref.getString(GelAvistaData.PREFS_AVISTSFILTER_INVISIBLENAVISTS,"-1")+") AND ("+wh+") AND "+COLUMN_AVIST_SERVERID
                +" IN (SELECT "+COLUMN_AVISTSPEC_AVISTID+" FROM "+TABLE_AVISTSSPECS+" WHERE "+COLUMN_AVISTSPEC_SPECID+" NOT IN ("+pref.getString(GelAvistaData.PREFS_AVISTSFILTER_INVISIBLESPECS,"-1")+"))";
        return getDB().query(TABLE_AVISTS, SELECT_AVISTS, wh
                , new String[]{}, null, null, null);
    }

    /**
     * Looks up by server id, not by rowid, matching the ids used in the join table.
     */
    public Cursor getAvist(long avistid) {
        return getDB().query(TABLE_AVISTS, SELECT_AVISTS, COLUMN_AVIST_SERVERID+"=?"
                , new String[]{avistid+""}, null, null, null);
    }
}
