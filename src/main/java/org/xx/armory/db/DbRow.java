package org.xx.armory.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * The current row of a query, with 0-based column indexes.
 *
 */
public final class DbRow {

    private final ResultSet resultSet;

    public DbRow(final ResultSet resultSet) {
        this.resultSet = resultSet;
    }

    private IllegalStateException error(final int i, final SQLException ex) {
        return new IllegalStateException("cannot read column " + i, ex);
    }

    public String getString(final int i) {
        try {
            return this.resultSet.getString(i + 1);
        } catch (final SQLException ex) {
            throw error(i, ex);
        }
    }

    /**
     * @return the column as a boolean: a non-zero number is true.
     */
    public boolean getBoolean(final int i) {
        try {
            return this.resultSet.getBoolean(i + 1);
        } catch (final SQLException ex) {
            throw error(i, ex);
        }
    }

    /**
     * @return the column as an int, 0 for SQL NULL.
     */
    public int getInteger(final int i) {
        try {
            return this.resultSet.getInt(i + 1);
        } catch (final SQLException ex) {
            throw error(i, ex);
        }
    }

    /**
     * @return the column as a long, 0 for SQL NULL.
     */
    public long getLong(final int i) {
        try {
            return this.resultSet.getLong(i + 1);
        } catch (final SQLException ex) {
            throw error(i, ex);
        }
    }

    /**
     * @return the column as a date, {@code null} for SQL NULL.
     */
    public Date getDate(final int i) {
        try {
            final Timestamp timestamp = this.resultSet.getTimestamp(i + 1);
            return timestamp == null ? null : new Date(timestamp.getTime());
        } catch (final SQLException ex) {
            throw error(i, ex);
        }
    }

}
