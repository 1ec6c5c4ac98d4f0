/*
 * Exercises OracleDictProvider on an H2 data source in one test: last-write time before and after
 * writes, items in two dictionaries, keys normalised to lower case, listing per dictionary, and
 * case-insensitive delete. The SessionFactory is closed in finally so a failed assertion does not
 * leave it open.
 */
package org.xx.armory.service.data.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.xx.armory.TestSupport;
import org.xx.armory.commons.DateTimeUtils;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.service.data.DictItem;

/**
 * Items of the data dictionary kept by {@link OracleDictProvider} on H2 in Oracle mode.
 */
class OracleDictProviderTest {

    @Test
    void putGetAllDeleteAndLastWriteTime() throws Exception {
        TestSupport.configure("", TestSupport.h2DataSource("dict"), TestSupport.SECURITY);
        final SessionFactory factory = TestSupport.sessionFactory();
        try {
            final OracleDictProvider provider = new OracleDictProvider();
            provider.setSessionFactory(factory);
            // A dictionary never written reports DateTimeUtils.minValue().
            assertEquals(DateTimeUtils.minValue(), provider.getLastWriteTime(1));
            provider.put(1, new DictItem("Color", "red", null));
            provider.put(1, new DictItem("b", "blue", "color"));
            provider.put(2, new DictItem("a", "x", null));
            // "Color" is stored as "color" and still found when asked for "Color".
            final DictItem color = provider.get(1, "Color").orElseThrow();
            assertEquals(List.of("color", "red"), List.of(color.getKey(), color.getValue()));
            assertEquals("color", provider.get(1, "b").orElseThrow().getParentKey());
            // Dictionary 2's item "a" is absent, so listings are per dictionary id.
            assertEquals(List.of("b", "color"),
                provider.getAll(1).stream().map(DictItem::getKey).collect(Collectors.toList()));

            // Deleting "COLOR" removes "color", so delete ignores case too.
            provider.delete(1, "COLOR");
            assertFalse(provider.get(1, "color").isPresent());
            assertEquals(1, provider.getAll(1).size());
            // After writes the last-write time lies within a minute of the clock.
            assertTrue(Math.abs(System.currentTimeMillis() - provider.getLastWriteTime(1).getTime()) < 60000);
        } finally {
            TestSupport.close(factory);
        }
    }

}
