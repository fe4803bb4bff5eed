package com.evdaro.framework.core.common.pojo.enums;

/**
 * An enum with a stable numeric code of its own.
 */
public interface CodeEnum<E extends Enum<E>> {

    /**
     * A fixed number kept apart from the ordinal, so reordering the constants leaves it unchanged.
     */
    int getCode();
}
