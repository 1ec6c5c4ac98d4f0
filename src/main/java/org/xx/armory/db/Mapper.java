package org.xx.armory.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Maps a row of a query to an object.
 *
 * @param <T> type of the object.
 */
@FunctionalInterface
public interface Mapper<T> {

    T executeOne(final DbRow row);

    /**
     * These helpers read the first column, for single-column queries. For toInt and toLong, SQL
     * NULL gives 0, not null.
     */
    static Integer toInt(final DbRow row) {
        return row.getInteger(0);
    }

    static Long toLong(final DbRow row) {
        return row.getLong(0);
    }

    static String toStr(final DbRow row) {
        return row.getString(0);
    }

    static Date toDate(final DbRow row) {
        return row.getDate(0);
    }

    /**
     * Maps every row of a result set. A {@link ManyToOneMapper} folds adjacent rows of the same
     * object into one.
     *
     * @param resultSet the rows.
     * @param mapper    the mapper.
     * @param <T>       type of the objects.
     * @return the objects.
     * @throws SQLException cannot read the rows.
     */
    static <T> List<T> mapAll(final ResultSet resultSet, final Mapper<T> mapper) throws SQLException {
        final List<T> result = new ArrayList<>();
        final DbRow row = new DbRow(resultSet);
        T last = null;
        while (resultSet.next()) {
            final T obj = mapper.executeOne(row);
            // The type is checked on every row. This check is what makes a ManyToOneMapper fold
            // rows.
            if (mapper instanceof ManyToOneMapper) {
                final ManyToOneMapper<T> manyToOne = (ManyToOneMapper<T>) mapper;
                // A new object is kept only when it differs from the last kept one, so rows of one
                // object fold together only if the SQL orders them next to each other. executeOne
                // still runs for every row, and the objects of repeated rows are dropped.
                if (last == null || !manyToOne.isSame(last, obj)) {
                    result.add(obj);
                    last = obj;
                }
                // This runs for every row against the kept object, the first row included.
                manyToOne.executeMany(row, last);
            } else {
                result.add(obj);
            }
        }
        return result;
    }

}
