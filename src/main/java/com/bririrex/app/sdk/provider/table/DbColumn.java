package com.bririrex.app.sdk.provider.table;

/** A column added to a table after its first version: name, SQL type and default. */
public class DbColumn {
    public final String name;
    public final String type;
    public final Object defaultValue;

    public DbColumn(String name, String type, Object defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    /** The ALTER TABLE statement that adds the column to table. */
    public String addSql(String table) {
        String dft = defaultValue == null ? "" : " DEFAULT " + (defaultValue instanceof String ? "'" + defaultValue + "'" : defaultValue);
        return "ALTER TABLE " + table + " ADD COLUMN " + name + " " + type + dft;
    }
}
