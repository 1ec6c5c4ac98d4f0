package org.xx.armory.db;

import java.util.List;
import java.util.Optional;

/**
 * Runs SQL statements. In the SQL, {@code #name#} is bound to the parameter of that name and
 * {@code $name$} is replaced by the text of its value. Parameters and paging hold for the next
 * statement only.
 *
 */
public interface Session extends AutoCloseable {

    /**
     * @param name name of the parameter in the SQL.
     * @return the new parameter.
     */
    Parameter newParameter(final String name);

    /**
     * @param startRowIndex the number of rows that the next query skips.
     * @return this session.
     */
    Session setStartRowIndex(final int startRowIndex);

    /**
     * @param maximumRows the most rows that the next query returns, 0 for all.
     * @return this session.
     */
    Session setMaximumRows(final int maximumRows);

    <T> List<T> query(final String sql, final Mapper<T> mapper);

    /**
     * @return the object of the first row, empty for no row or a null object.
     */
    <T> Optional<T> querySingle(final String sql, final Mapper<T> mapper);

    /**
     * @return the number of rows changed.
     */
    int update(final String sql);

    /**
     * In OracleSession this only drops pending parameters. The transaction is neither committed
     * nor closed.
     */
    @Override
    void close();

    /**
     * A parameter of the next statement.
     */
    interface Parameter {

        Parameter setSize(final int size);

        /**
         * For #name# the value is bound. For $name$ its text goes into the SQL as is.
         */
        Parameter setValue(final Object value);

        /**
         * With CONTAINS, a text value is bound with % on both sides.
         */
        Parameter setMatch(final MatchType match);

        /**
         * Without a type, the value is bound by its Java type.
         */
        Parameter setType(final ParameterType type);

        /**
         * @return the session of this parameter.
         */
        Session then();

    }

}
