package pt.cytafen.core.ggutils.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Creates the subclass's tables on first use. An upgrade from a version below rebuildFromVersion
 * drops every table and creates them again, losing their data.
 */
public abstract class GGSQLiteDB extends SQLiteOpenHelper {
    private final int _rebuildFromVersion;

    public GGSQLiteDB(Context context, String dbName, int version, int rebuildFromVersion) {
        super(context, dbName, null, version);
        _rebuildFromVersion = rebuildFromVersion;
    }

    protected abstract String[] getCreateTableScripts();

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String script : getCreateTableScripts())
            db.execSQL(script);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // From rebuildFromVersion onward this method changes nothing, so existing tables keep
        // their data.
        if (oldVersion >= _rebuildFromVersion)
            return;
        ArrayList<String> tables = new ArrayList<>();
        // Lists the app's tables, skipping SQLite's internal ones and Android's android_metadata.
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type=? AND name NOT LIKE ? AND name<>?"
                , new String[]{"table", "sqlite_%", "android_metadata"})) {
            while (c.moveToNext())
                tables.add(c.getString(0));
        }
        for (String t : tables)
            db.execSQL("DROP TABLE IF EXISTS \"" + t + "\"");
        // Only tables in getCreateTableScripts come back; any other dropped table stays gone.
        onCreate(db);
    }

    public SQLiteDatabase getDB() {
        // Opens or creates the database on first call, running onCreate or onUpgrade when needed.
        return getWritableDatabase();
    }

    /**
     * Deletes every row of the table, keeping the table.
     */
    public void deleteTableData(String table) {
        getDB().delete(table, null, null);
    }
}
