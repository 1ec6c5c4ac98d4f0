/*
 * Checks, against an H2 database, that values bound to a session and its paging settings apply to
 * one statement and are cleared after it, and that the factory registry refuses a kind it does not
 * know. The test installs the configuration before it builds the factory, and it closes the
 * factory in a finally block so the database is released even when an assertion fails.
 */
package org.xx.armory.db.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.xx.armory.TestSupport;
import org.xx.armory.db.Mapper;
import org.xx.armory.db.Session;
import org.xx.armory.db.SessionFactories;
import org.xx.armory.db.SessionFactory;

/**
 * Rules of Oracle sessions that the providers do not reach.
 */
class OracleSessionTest {

    @Test
    void parametersAndPagingHoldForTheNextStatementOnly() throws Exception {
        TestSupport.configure("", TestSupport.h2DataSource("session"), TestSupport.SECURITY);
        final SessionFactory factory = TestSupport.sessionFactory();
        try (Session session = factory.newSession()) {
            final String sql = "SELECT X FROM SYSTEM_RANGE(1, 3) WHERE X >= #min# ORDER BY X";
            // SYSTEM_RANGE(1, 3) with min = 1 yields 1, 2, 3. Start row index 1 skips the first
            // row and maximum rows 1 keeps one row, which leaves [2].
            assertEquals(List.of(2), session.newParameter("min").setValue(1).then()
                .setStartRowIndex(1).setMaximumRows(1).query(sql, Mapper::toInt));
            // The same SQL runs again with nothing bound. The #min# placeholder now has no value
            // and the query throws, which shows the earlier binding did not carry over.
            assertThrows(IllegalArgumentException.class, () -> session.query(sql, Mapper::toInt));
            // After rebinding, all three rows come back, so the paging settings were reset as
            // well.
            assertEquals(List.of(1, 2, 3), session.newParameter("min").setValue(1).then().query(sql, Mapper::toInt));
        } finally {
            TestSupport.close(factory);
        }
    }

    @Test
    void onlyOracleFactories() {
        // "other" names no Oracle factory, so creation fails.
        assertThrows(IllegalArgumentException.class, () -> SessionFactories.createFactory("other"));
    }

}
