package pt.cytafen.core.ggutils.sqlite;

/**
 * A table column: its name and its SQLite type with constraints, e.g. "INTEGER NOT NULL".
 */
public class SQLiteColumn {
    private final String _name;
    private final String _type;

    public SQLiteColumn(String name, String type) {
        _name = name;
        _type = type;
    }

    public String getName() {
        return _name;
    }

    /**
     * Package-private; SQLiteTable reads it to write the column definition.
     */
    String getType() {
        return _type;
    }

    /**
     * The column name, so a column can be concatenated straight into SQL.
     */
    @Override
    public String toString() {
        return _name;
    }
}
