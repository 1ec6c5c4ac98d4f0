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

    /**
     * This does not copy a row. It reads whatever row the result set's cursor is on, so it moves
     * with each next().
     */
    private final ResultSet resultSet;

    public DbRow(final ResultSet resultSet) {
        this.resultSet = resultSet;
    }

    /**
     * Reads a column of the result set, by its 1-based JDBC index.
     */
    @FunctionalInterface
    private interface ColumnReader<T> {
        T read(final int column) throws SQLException;
    }

    /**
     * Callers count columns from 0 and JDBC from 1, so column 0 is read as 1. An SQLException
     * becomes an IllegalStateException that reports the 0-based index.
     */
    private <T> T read(final int i, final ColumnReader<T> reader) {
        try {
            return reader.read(i + 1);
        } catch (final SQLException ex) {
            throw new IllegalStateException("cannot read column " + i, ex);
        }
    }

    public String getString(final int i) {
        return read(i, this.resultSet::getString);
    }

    /**
     * @return the column as a boolean: a non-zero number is true.
     */
    public boolean getBoolean(final int i) {
        return read(i, this.resultSet::getBoolean);
    }

    /**
     * @return the column as an int, 0 for SQL NULL.
     */
    public int getInteger(final int i) {
        return read(i, this.resultSet::getInt);
    }

    /**
     * @return the column as a long, 0 for SQL NULL.
     */
    public long getLong(final int i) {
        return read(i, this.resultSet::getLong);
    }

    /**
     * @return the column as a date, {@code null} for SQL NULL.
     */
    public Date getDate(final int i) {
        final Timestamp timestamp = read(i, this.resultSet::getTimestamp);
        return timestamp == null ? null : new Date(timestamp.getTime());
    }

}
