/*
 * Builds a CREATE TABLE statement from a name and its columns. For example, table t with columns
 * id INTEGER and name TEXT gives CREATE TABLE t (id INTEGER, name TEXT). Names are inserted as
 * given, without quoting.
 */
package pt.cytafen.core.ggutils.sqlite;

/**
 * A table definition that yields its CREATE TABLE statement.
 */
public class SQLiteTable {
    private final String _name;
    private final SQLiteColumn[] _columns;

    public SQLiteTable(String name, SQLiteColumn[] columns) {
        _name = name;
        _columns = columns;
    }

    public String getSQLiteScript() {
        StringBuilder sb = new StringBuilder("CREATE TABLE ").append(_name).append(" (");
        for (int i = 0; i < _columns.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append(_columns[i].getName()).append(' ').append(_columns[i].getType());
        }
        return sb.append(')').toString();
    }
}
