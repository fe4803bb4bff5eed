/*
 * Parses decimal text and rounds it to six places when built, so "1.2345675" holds 1.234568;
 * non-numeric text throws NumberFormatException.
 */
package com.evdaro.framework.core.common.pojo;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A decimal kept to six places (half up).
 */
public class Scale6Decimal {

    private final BigDecimal value;

    public Scale6Decimal(String value) {
        this.value = new BigDecimal(value).setScale(6, RoundingMode.HALF_UP);
    }

    public BigDecimal getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value.toPlainString();
    }
}
