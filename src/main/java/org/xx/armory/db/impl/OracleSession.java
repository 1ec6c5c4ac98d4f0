/*
 * Runs SQL on the calling thread's transaction, turning named markers into JDBC placeholders or
 * literal text before each statement is prepared. Callers chain newParameter, the parameter
 * setters, then() and the paging setters, then call query or update, which both hand the SQL to
 * prepare. prepare rewrites the markers, binds values in marker order and resets the per-statement
 * state. Query results flow through Mapper.mapAll, and each SQLException becomes an
 * IllegalStateException carrying the SQL. The parameter map and paging fields are plain instance
 * fields shared by the session and its parameters.
 */
package org.xx.armory.db.impl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xx.armory.commons.Validators;
import org.xx.armory.db.Mapper;
import org.xx.armory.db.MatchType;
import org.xx.armory.db.ParameterType;
import org.xx.armory.db.Session;
import org.xx.armory.db.TransactionManager;

/**
 * {@link Session} on an Oracle database: booleans are bound as 1 or 0, and queries are paged with
 * {@code OFFSET n ROWS FETCH NEXT m ROWS ONLY}.
 *
 */
final class OracleSession implements Session {

    /**
     * Group 1 captures the name in #name#, which is bound through a placeholder, and group 2 the
     * name in $name$, which is spliced in as text; \w+ takes letters, digits and underscores only.
     */
    private static final Pattern PARAMETER = Pattern.compile("#(\\w+)#|\\$(\\w+)\\$");

    private final TransactionManager transactionManager;
    /**
     * Keyed by trimmed name, so a second newParameter with the same name replaces the first;
     * prepare and close both clear it.
     */
    private final Map<String, OracleParameter> parameters = new HashMap<>();
    /**
     * Paging for the next query only; when both this and maximumRows are 0, no paging clause is
     * added.
     */
    private int startRowIndex = 0;
    private int maximumRows = 0;

    OracleSession(final TransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    @Override
    public Parameter newParameter(final String name) {
        final OracleParameter parameter = new OracleParameter();
        // The name is trimmed before it is stored, so a parameter created as " id " is found by
        // the marker #id#.
        this.parameters.put(Validators.notBlank(name, "name").trim(), parameter);
        return parameter;
    }

    @Override
    public Session setStartRowIndex(final int startRowIndex) {
        this.startRowIndex = Validators.greaterThanOrEqual(startRowIndex, "startRowIndex", 0);
        return this;
    }

    @Override
    public Session setMaximumRows(final int maximumRows) {
        this.maximumRows = Validators.greaterThanOrEqual(maximumRows, "maximumRows", 0);
        return this;
    }

    @Override
    public <T> List<T> query(final String sql, final Mapper<T> mapper) {
        Validators.notNull(mapper, "mapper");
        String pagedSql = Validators.notBlank(sql, "sql");
        // The clause is appended to the end of the SQL. For example, startRowIndex 20 with
        // maximumRows 10 appends "OFFSET 20 ROWS FETCH NEXT 10 ROWS ONLY", while startRowIndex 20
        // with maximumRows 0 appends only "OFFSET 20 ROWS" and returns every row after the first
        // 20.
        if (this.startRowIndex > 0 || this.maximumRows > 0) {
            pagedSql += "\nOFFSET " + this.startRowIndex + " ROWS";
            if (this.maximumRows > 0) {
                pagedSql += " FETCH NEXT " + this.maximumRows + " ROWS ONLY";
            }
        }
        // The result set closes before the statement. If prepare gets as far as rewriting the SQL,
        // parameters and paging are already cleared, so they do not carry over even when the query
        // fails.
        try (PreparedStatement statement = prepare(pagedSql); ResultSet resultSet = statement.executeQuery()) {
            return Mapper.mapAll(resultSet, mapper);
        } catch (final SQLException ex) {
            // The message shows the SQL as passed in, without the paging clause or the rewritten
            // markers.
            throw new IllegalStateException("cannot query: " + sql, ex);
        }
    }

    @Override
    public <T> Optional<T> querySingle(final String sql, final Mapper<T> mapper) {
        // Fetches every row the paging allows and keeps the first, so a maximumRows of 1 set
        // beforehand limits the fetch to one row. A first row that maps to null gives empty, the
        // same as no rows.
        final List<T> result = query(sql, mapper);
        return result.isEmpty() ? Optional.empty() : Optional.ofNullable(result.get(0));
    }

    @Override
    public int update(final String sql) {
        // prepare resets the paging fields here too, although update never appends a paging
        // clause.
        try (PreparedStatement statement = prepare(Validators.notBlank(sql, "sql"))) {
            return statement.executeUpdate();
        } catch (final SQLException ex) {
            throw new IllegalStateException("cannot update: " + sql, ex);
        }
    }

    @Override
    public void close() {
        // Only drops pending parameters; the session never commits, rolls back or closes the
        // transaction's connection.
        this.parameters.clear();
    }

    /**
     * Binds the parameters that the SQL names and clears them and the paging for the next
     * statement.
     */
    private PreparedStatement prepare(final String sql) throws SQLException {
        final StringBuilder jdbcSql = new StringBuilder();
        final List<OracleParameter> bound = new ArrayList<>();
        // Rewrites in one pass. For "WHERE id = #id# ORDER BY $col$" with id 5 and col "name",
        // jdbcSql becomes "WHERE id = ? ORDER BY name" and bound holds the id parameter, which is
        // later set at index 1.
        final Matcher matcher = PARAMETER.matcher(sql);
        while (matcher.find()) {
            final String name = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
            final OracleParameter parameter = this.parameters.get(name);
            // This throws before any state is cleared, so parameters and paging stay set after an
            // unknown marker.
            if (parameter == null) {
                throw new IllegalArgumentException("unknown parameter \"" + name + "\" in " + sql);
            }
            // A parameter named twice with #...# is added to bound twice and is bound at both
            // positions.
            if (matcher.group(1) != null) {
                bound.add(parameter);
                matcher.appendReplacement(jdbcSql, "?");
            } else {
                // String.valueOf puts the value's text into the SQL, so a null value becomes the
                // text "null"; quoteReplacement keeps any $ or \ in the value from being read as
                // group references.
                matcher.appendReplacement(jdbcSql, Matcher.quoteReplacement(String.valueOf(parameter.value)));
            }
        }
        matcher.appendTail(jdbcSql);
        // Cleared before the statement is prepared, so they apply to one statement only, even if
        // preparing or binding fails.
        this.parameters.clear();
        this.startRowIndex = 0;
        this.maximumRows = 0;

        // Uses the calling thread's transaction, which opens a connection on first use. The
        // statement is handed back open, and the caller's try-with-resources closes it.
        final PreparedStatement statement = this.transactionManager.current().getConnection().prepareStatement(jdbcSql.toString());
        try {
            for (int i = 0; i < bound.size(); i++) {
                bound.get(i).bind(statement, i + 1);
            }
        } catch (final SQLException ex) {
            // A failed bind closes the statement here, because the caller never receives it.
            statement.close();
            throw ex;
        }
        return statement;
    }

    /**
     * An inner class, so then() can return the owning session; it only holds its settings until
     * prepare binds it.
     */
    private final class OracleParameter implements Parameter {

        private Object value;
        private MatchType match;
        private ParameterType type;

        @Override
        public Parameter setSize(final int size) {
            // JDBC binds each value at its own length, and the column checks it against its size.
            return this;
        }

        @Override
        public Parameter setValue(final Object value) {
            this.value = value;
            return this;
        }

        @Override
        public Parameter setMatch(final MatchType match) {
            this.match = match;
            return this;
        }

        @Override
        public Parameter setType(final ParameterType type) {
            this.type = type;
            return this;
        }

        @Override
        public Session then() {
            return OracleSession.this;
        }

        /**
         * Checks run in order and the first match wins: a null value, then the INTEGER type, then
         * Boolean, Date, the CONTAINS match, and finally setObject for anything else. A null value
         * binds SQL NULL typed INTEGER or VARCHAR.
         */
        private void bind(final PreparedStatement statement, final int index) throws SQLException {
            if (this.value == null) {
                statement.setNull(index, this.type == ParameterType.INTEGER ? Types.INTEGER : Types.VARCHAR);
            } else if (this.type == ParameterType.INTEGER) {
                // With the INTEGER type the value must be a Number, or a ClassCastException
                // follows; intValue narrows a long beyond int range.
                statement.setInt(index, ((Number) this.value).intValue());
            } else if (this.value instanceof Boolean) {
                statement.setInt(index, (Boolean) this.value ? 1 : 0);
            } else if (this.value instanceof Date) {
                // Bound as a Timestamp from the epoch milliseconds, so the time of day is kept.
                statement.setTimestamp(index, new Timestamp(((Date) this.value).getTime()));
            } else if (this.match == MatchType.CONTAINS) {
                // For example, "abc" binds "%abc%"; any % or _ inside the value still acts as a
                // LIKE wildcard.
                statement.setString(index, "%" + this.value + "%");
            } else {
                statement.setObject(index, this.value);
            }
        }

    }

}
