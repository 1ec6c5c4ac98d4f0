/*
 * Checks how convert turns request strings into primitive, boxed, enum and array types. Parsing is
 * lenient: a primitive target falls back to its default value, while a boxed target falls back to
 * null.
 */
package org.xx.armory.rpc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.xx.armory.rpc.ParamConverters.convert;

import org.junit.jupiter.api.Test;
import org.xx.armory.commons.StringEnum;
import org.xx.armory.commons.ValueEnum;

/**
 * Request values converted to parameter types.
 */
public class ParamConvertersTest {

    enum Color implements ValueEnum {
        RED, BLUE;

        @Override
        public long longValue() {
            return ordinal() + 1;
        }
    }

    enum Size implements StringEnum {
        S, L;

        @Override
        public String stringValue() {
            return name().toLowerCase();
        }
    }

    @Test
    public void convertsValues() {
        // " 1,234 x" becomes 1234, with spaces, the grouping comma and the trailing text ignored.
        // "abc" gives 0 for int but null for Integer.
        assertEquals(1234, convert(" 1,234 x", int.class));
        assertEquals(0, convert("abc", int.class));
        assertNull(convert("abc", Integer.class));
        // A ValueEnum is matched by longValue, so "2" gives BLUE. A StringEnum is matched by
        // stringValue, so "l" gives L.
        assertEquals(Color.BLUE, convert("2", Color.class));
        assertEquals(Size.L, convert("l", Size.class));
        // The empty element between the two commas is skipped. In the boolean case, "yes" reads as
        // true.
        assertArrayEquals(new int[] {1, 2, 3}, (int[]) convert("1, 2,,3", int[].class));
        assertArrayEquals(new boolean[] {true, false, true}, (boolean[]) convert("true,false,yes", boolean[].class));
    }

}
