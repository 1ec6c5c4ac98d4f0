/*
 * Converts a request parameter string into a value of a requested Java type. convert is the single
 * entry point: a null string yields null, enum types go to ValueEnum or StringEnum lookup, and
 * every other type is looked up in a shared concurrent map of converter functions.
 * initializeConverters fills that map once, when the class loads, with scalar, boxed, big-number,
 * date and array handlers. register can add or replace entries at any time, and later convert
 * calls see the change. Array converters split on commas and run the matching scalar converter on
 * each non-blank piece.
 */
package org.xx.armory.rpc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.LoggerFactory;
import org.xx.armory.commons.Converter;
import org.xx.armory.commons.StringEnum;
import org.xx.armory.commons.SysUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.commons.ValueEnum;

/**
 * Tool class for request parameter data conversion.
 *
 */
public final class ParamConverters {

    /**
     * array separator
     */
    private static final char ARRAY_SEPARATOR = ',';

    /**
     * Converters map.
     */
    private static final Map<Class<?>, ParamConverter> CONVERTER_MAP = initializeConverters();

    private ParamConverters() {
    }

    /**
     * Runs once, from the static field initializer, so every built-in entry is in place before
     * register or convert can touch the map.
     */
    private static Map<Class<?>, ParamConverter> initializeConverters() {
        // A ConcurrentHashMap lets register run while other threads call convert; it also rejects
        // null keys and values.
        final Map<Class<?>, ParamConverter> result = new ConcurrentHashMap<>();
        result.put(String.class, ParamConverters::toString);
        result.put(int.class, ParamConverters::toIntValue);
        result.put(long.class, ParamConverters::toLongValue);
        result.put(byte.class, ParamConverters::toByteValue);
        result.put(short.class, ParamConverters::toShortValue);
        result.put(float.class, ParamConverters::toFloatValue);
        result.put(double.class, ParamConverters::toDoubleValue);
        result.put(boolean.class, ParamConverters::toBooleanValue);
        result.put(char.class, ParamConverters::toCharValue);
        result.put(Date.class, ParamConverters::toDate);
        result.put(BigInteger.class, ParamConverters::toBigInteger);
        result.put(BigDecimal.class, ParamConverters::toBigDecimal);
        result.put(Integer.class, ParamConverters::toIntObject);
        result.put(Long.class, ParamConverters::toLongObject);
        result.put(Byte.class, ParamConverters::toByteObject);
        result.put(Short.class, ParamConverters::toShortObject);
        result.put(Float.class, ParamConverters::toFloatObject);
        result.put(Double.class, ParamConverters::toDoubleObject);
        result.put(Boolean.class, ParamConverters::toBooleanObject);
        result.put(Character.class, ParamConverters::toCharObject);
        result.put(int[].class, ParamConverters::toIntArray);
        result.put(long[].class, ParamConverters::toLongArray);
        result.put(byte[].class, ParamConverters::toByteArray);
        result.put(double[].class, ParamConverters::toDoubleArray);
        result.put(char[].class, ParamConverters::toCharArray);
        result.put(BigInteger[].class, ParamConverters::toBigIntegerArray);
        result.put(BigDecimal[].class, ParamConverters::toBigDecimalArray);
        result.put(Date[].class, ParamConverters::toDateArray);
        result.put(boolean[].class, ParamConverters::toBooleanArray);
        result.put(String[].class, ParamConverters::toStringArray);
        final StringBuilder convertersLog = new StringBuilder();
        convertersLog.append("---------------------\n");
        // ConcurrentHashMap iteration order is unspecified, so the logged lines need not follow
        // the order of the put calls above.
        for (final Map.Entry<Class<?>, ParamConverter> entry : result.entrySet()) {
            convertersLog.append(entry.getKey().getSimpleName()).append(": ").append(entry.getValue()).append("\n");
        }
        convertersLog.append("---------------------\n");
        LoggerFactory.getLogger(ParamConverters.class).debug("registered parameter converters: \n{}", convertersLog);
        return result;
    }

    /**
     * Register new request parameter converter.
     *
     * @param type      data type to be converted
     * @param converter converter
     * @return converter previously registered for the same type, or {@code null}
     * @throws IllegalArgumentException NULL type or converter param
     */
    public static ParamConverter register(final Class<?> type, final ParamConverter converter) {
        Validators.notNull(type, "type");
        Validators.notNull(converter, "converter");
        // Replaces any existing entry, including a built-in one; for example, registering
        // int.class swaps out toIntValue for every later convert call.
        return CONVERTER_MAP.put(type, converter);
    }

    /**
     * Convert string request parameters to target type data.
     *
     * @param str  request param string
     * @param type target data type
     * @return converted data
     * @throws IllegalArgumentException Unknown enum data type, Unknown data type
     */
    public static Object convert(final String str, final Class<?> type) {
        // Checked before the type is inspected, so a null string gives null even for primitive
        // targets such as int.class; type itself must not be null, or type.isEnum() throws.
        if (str == null) {
            return null;
        }
        // Enums are routed here before the map lookup, so a converter registered for an enum type
        // is never used.
        if (type.isEnum()) {
            // An enum implementing both ValueEnum and StringEnum takes the ValueEnum path because
            // this test comes first.
            if (ValueEnum.class.isAssignableFrom(type)) {
                return ParamConverters.toValueEnumObject(str, type.asSubclass(ValueEnum.class));
            } else if (StringEnum.class.isAssignableFrom(type)) {
                return ParamConverters.toStringEnumObject(str, type.asSubclass(StringEnum.class));
            } else {
                throw new IllegalArgumentException("unknown enum: " + type);
            }
        } else {
            // Lookup is by exact class: a subclass or interface of a registered type finds nothing
            // and falls through to the exception below.
            final ParamConverter converter = CONVERTER_MAP.get(type);
            if (converter != null) {
                return converter.apply(str);
            }
        }
        throw new IllegalArgumentException("unknown type: " + type);
    }

    private static String toString(final String str) {
        return str;
    }

    /**
     * NumberUtils.toInt returns 0 instead of throwing when the text cannot be parsed, so "12"
     * gives 12 but a value beyond int range gives 0.
     */
    private static int toIntValue(final String str) {
        return NumberUtils.toInt(SysUtils.removeNonDigit(str));
    }

    private static long toLongValue(final String str) {
        return NumberUtils.toLong(SysUtils.removeNonDigit(str));
    }

    /**
     * Values outside byte range also become 0; for example "300" cannot be parsed as a byte and
     * yields 0.
     */
    private static byte toByteValue(final String str) {
        return NumberUtils.toByte(SysUtils.removeNonDigit(str));
    }

    private static short toShortValue(final String str) {
        return NumberUtils.toShort(SysUtils.removeNonDigit(str));
    }

    private static float toFloatValue(final String str) {
        return NumberUtils.toFloat(SysUtils.removeNonDigit(str));
    }

    private static double toDoubleValue(final String str) {
        return NumberUtils.toDouble(SysUtils.removeNonDigit(str));
    }

    /**
     * Only the first character is kept ("abc" gives 'a'); an empty string gives a space, because a
     * primitive char cannot hold null.
     */
    private static char toCharValue(final String str) {
        return str.isEmpty() ? ' ' : str.charAt(0);
    }

    private static boolean toBooleanValue(final String str) {
        return BooleanUtils.toBoolean(str);
    }

    /**
     * Unlike the primitive converters, the boxed ones return null when the cleaned text is empty,
     * so "no value" stays distinct from 0.
     */
    private static Integer toIntObject(final String str_) {
        final String str = SysUtils.removeNonDigit(str_);
        return str.isEmpty() ? null : NumberUtils.toInt(str);
    }

    private static Long toLongObject(final String str_) {
        final String str = SysUtils.removeNonDigit(str_);
        return str.isEmpty() ? null : NumberUtils.toLong(str);
    }

    private static Byte toByteObject(final String str_) {
        final String str = SysUtils.removeNonDigit(str_);
        return str.isEmpty() ? null : NumberUtils.toByte(str);
    }

    private static Short toShortObject(final String str_) {
        final String str = SysUtils.removeNonDigit(str_);
        return str.isEmpty() ? null : NumberUtils.toShort(str);
    }

    private static Float toFloatObject(final String str_) {
        final String str = SysUtils.removeNonDigit(str_);
        return str.isEmpty() ? null : NumberUtils.toFloat(str);
    }

    private static Double toDoubleObject(final String str_) {
        final String str = SysUtils.removeNonDigit(str_);
        return str.isEmpty() ? null : NumberUtils.toDouble(str);
    }

    /**
     * Empty gives null; otherwise the first character, as in toCharValue.
     */
    private static Character toCharObject(final String str) {
        return str.isEmpty() ? null : str.charAt(0);
    }

    private static Boolean toBooleanObject(final String str) {
        // BooleanUtils.toBoolean yields true only for recognized true words such as "true" or
        // "yes"; any other non-empty text is false.
        return str.isEmpty() ? null : BooleanUtils.toBoolean(str);
    }

    /**
     * The emptiness test runs before SysUtils.removeNonDigit, so if the cleaned text is empty the
     * BigInteger constructor throws NumberFormatException, which becomes null here.
     */
    private static BigInteger toBigInteger(final String str) {
        try {
            return str.isEmpty() ? null : new BigInteger(SysUtils.removeNonDigit(str));
        } catch (final NumberFormatException ex) {
            return null;
        }
    }

    private static BigDecimal toBigDecimal(final String str) {
        try {
            return str.isEmpty() ? null : new BigDecimal(SysUtils.removeNonDigit(str));
        } catch (final NumberFormatException ex) {
            return null;
        }
    }

    private static Date toDate(final String str) {
        // The digits are read as epoch milliseconds; text that NumberUtils cannot parse gives 0
        // and thus a Date at the epoch, not null.
        return str.isEmpty() ? null : new Date(NumberUtils.toLong(SysUtils.removeNonDigit(str)));
    }

    private static Object toValueEnumObject(final String str, final Class<? extends ValueEnum> enumType) {
        // The ordinal-like number comes from toLongValue, so "3" looks up the constant for 3L and
        // unparsable text looks up 0.
        return str.isEmpty() ? null : Converter.toValueEnum(enumType.getEnumConstants(), toLongValue(str));
    }

    private static Object toStringEnumObject(final String str, final Class<? extends StringEnum> enumType) {
        return str.isEmpty() ? null : Converter.toStringEnum(enumType.getEnumConstants(), str);
    }

    private static String[] toStringArray(final String str) {
        if (str.isEmpty()) {
            return new String[0];
        }
        // StringUtils.split treats adjacent separators as one and does not trim pieces: "a,,b"
        // gives ["a","b"] and "a, b" gives ["a"," b"].
        return StringUtils.split(str, ARRAY_SEPARATOR);
    }

    private static byte[] toByteArray(final String str) {
        if (str.isEmpty()) {
            return new byte[0];
        }
        try {
            // The whole string is standard Base64, not a comma list; malformed input makes the
            // decoder throw IllegalArgumentException, turned into an empty array below.
            return Base64.getDecoder().decode(str);
        } catch (IllegalArgumentException ex) {
            return new byte[0];
        }
    }

    private static int[] toIntArray(final String str) {
        if (str.isEmpty()) {
            return new int[0];
        }
        // Blank pieces such as " " are dropped, and each kept piece goes through toIntValue, so
        // the result has one entry per non-blank piece.
        return Stream.of(StringUtils.split(str, ARRAY_SEPARATOR)).filter(StringUtils::isNotBlank)
            .mapToInt(ParamConverters::toIntValue).toArray();
    }

    private static long[] toLongArray(final String str) {
        if (str.isEmpty()) {
            return new long[0];
        }
        return Stream.of(StringUtils.split(str, ARRAY_SEPARATOR)).filter(StringUtils::isNotBlank)
            .mapToLong(ParamConverters::toLongValue).toArray();
    }

    private static double[] toDoubleArray(final String str) {
        if (str.isEmpty()) {
            return new double[0];
        }
        return Stream.of(StringUtils.split(str, ARRAY_SEPARATOR)).filter(StringUtils::isNotBlank)
            .mapToDouble(ParamConverters::toDoubleValue).toArray();
    }

    private static char[] toCharArray(final String str) {
        if (str.isEmpty()) {
            return new char[0];
        }
        final String[] array = Stream.of(StringUtils.split(str, ARRAY_SEPARATOR)).filter(StringUtils::isNotBlank)
            .toArray(String[]::new);
        // Sized from the filtered pieces, so every slot is filled by the loop.
        final char[] result = new char[array.length];
        for (int i = 0; i < array.length; i++) {
            // Each piece contributes only its first character; "ab,c" gives ['a','c'].
            result[i] = toCharValue(array[i]);
        }
        return result;
    }

    private static boolean[] toBooleanArray(final String str) {
        if (str.isEmpty()) {
            return new boolean[0];
        }
        final String[] array = Stream.of(StringUtils.split(str, ARRAY_SEPARATOR)).filter(StringUtils::isNotBlank)
            .toArray(String[]::new);
        final boolean[] result = new boolean[array.length];
        for (int i = 0; i < array.length; i++) {
            // Same per-piece rule as toBooleanValue: "true,x" gives [true,false].
            result[i] = toBooleanValue(array[i]);
        }
        return result;
    }

    private static BigInteger[] toBigIntegerArray(final String str) {
        if (str.isEmpty()) {
            return new BigInteger[0];
        }
        // Pieces that toBigInteger turns into null are removed, so the array can be shorter than
        // the number of non-blank pieces.
        return Stream.of(StringUtils.split(str, ARRAY_SEPARATOR)).filter(StringUtils::isNotBlank)
            .map(ParamConverters::toBigInteger).filter(Objects::nonNull).toArray(BigInteger[]::new);
    }

    private static BigDecimal[] toBigDecimalArray(final String str) {
        if (str.isEmpty()) {
            return new BigDecimal[0];
        }
        // As with BigInteger, unparsable pieces are removed rather than kept as null.
        return Stream.of(StringUtils.split(str, ARRAY_SEPARATOR)).filter(StringUtils::isNotBlank)
            .map(ParamConverters::toBigDecimal).filter(Objects::nonNull).toArray(BigDecimal[]::new);
    }

    private static Date[] toDateArray(final String str) {
        if (str.isEmpty()) {
            return new Date[0];
        }
        // Each non-blank piece becomes a Date through toDate, using the same epoch-millisecond
        // reading.
        return Stream.of(StringUtils.split(str, ARRAY_SEPARATOR)).filter(StringUtils::isNotBlank)
            .map(ParamConverters::toDate).filter(Objects::nonNull).toArray(Date[]::new);
    }

}
