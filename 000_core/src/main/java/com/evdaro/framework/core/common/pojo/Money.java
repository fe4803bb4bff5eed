package com.evdaro.framework.core.common.pojo;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * An amount of money, kept to two decimals (half up).
 */
public class Money {

    private final BigDecimal value;

    public Money(String value) {
        // Rounds half up to cents: "1.005" gives 1.01 and "2" gives 2.00. Text that is not a
        // number throws NumberFormatException.
        this.value = new BigDecimal(value).setScale(2, RoundingMode.HALF_UP);
    }

    public BigDecimal getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value.toPlainString();
    }
}
