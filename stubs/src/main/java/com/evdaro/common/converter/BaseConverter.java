// Small working replacement for the maker's converter library.
package com.evdaro.common.converter;

import java.lang.reflect.Constructor;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.function.Function;

/**
 * Converters from text and from epoch milliseconds. Text dates are {@code yyyy-MM-dd},
 * {@code yyyy-MM-dd HH:mm:ss} or epoch milliseconds; a type with a public String constructor
 * converts from text through it. Blank text converts to null.
 */
public class BaseConverter {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * The converter for the pair, or null when there is none.
     */
    @SuppressWarnings("unchecked")
    public static <S, T> Converter<S, T> converter(Class<S> sourceType, Class<T> targetType) {
        Function<Object, Object> function = null;
        if (sourceType == Long.class) {
            function = fromMillis(targetType);
        } else if (sourceType == String.class) {
            Function<String, Object> text = fromText(targetType);
            Function<Object, Object> millis = fromMillis(targetType);
            function = text == null ? null : value -> {
                String trimmed = value.toString().trim();
                if (millis != null && !trimmed.isEmpty() && trimmed.chars().allMatch(Character::isDigit)) {
                    return millis.apply(Long.valueOf(trimmed));
                }
                return trimmed.isEmpty() ? null : text.apply(trimmed);
            };
        }
        Function<Object, Object> found = function;
        return found == null ? null : source -> source == null ? null : (T) found.apply(source);
    }

    private static Function<Object, Object> fromMillis(Class<?> targetType) {
        Function<Long, LocalDateTime> local = millis -> LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
        if (targetType == LocalDateTime.class) {
            return value -> local.apply((Long) value);
        } else if (targetType == LocalDate.class) {
            return value -> local.apply((Long) value).toLocalDate();
        } else if (targetType == java.sql.Date.class) {
            return value -> new java.sql.Date((Long) value);
        } else if (targetType == Timestamp.class) {
            return value -> new Timestamp((Long) value);
        } else if (targetType == Date.class) {
            return value -> new Date((Long) value);
        }
        return null;
    }

    private static Function<String, Object> fromText(Class<?> targetType) {
        if (targetType == LocalDateTime.class) {
            return BaseConverter::toLocalDateTime;
        } else if (targetType == LocalDate.class) {
            return value -> LocalDate.parse(value, DATE);
        } else if (targetType == Timestamp.class) {
            return value -> Timestamp.valueOf(toLocalDateTime(value));
        } else if (targetType == java.sql.Date.class) {
            return value -> java.sql.Date.valueOf(LocalDate.parse(value, DATE));
        } else if (targetType == Date.class) {
            return value -> Date.from(toLocalDateTime(value).atZone(ZoneId.systemDefault()).toInstant());
        } else if (targetType == Boolean.class || targetType == boolean.class) {
            return BaseConverter::toBoolean;
        }
        try {
            Constructor<?> constructor = targetType.getConstructor(String.class);
            return value -> {
                try {
                    return constructor.newInstance(value);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("cannot convert '" + value + "' to " + targetType.getName(), e);
                }
            };
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static LocalDateTime toLocalDateTime(String value) {
        return value.length() == 10 ? LocalDate.parse(value, DATE).atStartOfDay() : LocalDateTime.parse(value, DATE_TIME);
    }

    private static Boolean toBoolean(String value) {
        switch (value.toLowerCase()) {
            case "true": case "1": case "yes": case "on": case "y":
                return Boolean.TRUE;
            case "false": case "0": case "no": case "off": case "n":
                return Boolean.FALSE;
            default:
                throw new IllegalArgumentException("not a boolean: " + value);
        }
    }
}
