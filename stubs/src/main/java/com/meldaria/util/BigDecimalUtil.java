// Stand-in for the ERP platform's BigDecimal helper (null-safe building, rounding and formatting).
package com.meldaria.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class BigDecimalUtil {

    public static final BigDecimal ZERO_VALUE = BigDecimal.ZERO;

    public static final BigDecimal CEM_VALUE = BigDecimal.valueOf(100L);

    /** Context for arithmetic where the scale is not fixed by the operands. */
    public static final MathContext MATH_CTX = MathContext.DECIMAL64;

    private BigDecimalUtil() {
    }

    /**
     * Builds a BigDecimal from the decimal text of the value, so 0.1 stays 0.1.
     */
    public static BigDecimal buildFromDouble(double value) {
        return BigDecimal.valueOf(value);
    }

    /**
     * Rounds half up to the given number of decimals; null stays null.
     */
    public static BigDecimal getRounded(BigDecimal value, int decimals) {
        return value == null ? null : value.setScale(decimals, RoundingMode.HALF_UP);
    }

    public static BigDecimal getRounded(double value, int decimals) {
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP);
    }

    public static BigDecimal getRounded(int value, int decimals) {
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP);
    }

    public static double getRoundedDouble(double value, int decimals) {
        return getRounded(value, decimals).doubleValue();
    }

    /**
     * Cuts the value to the given number of decimals without rounding.
     */
    public static BigDecimal truncate(double value, int decimals) {
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.DOWN);
    }

    public static BigDecimal truncate(BigDecimal value, int decimals) {
        return value == null ? null : value.setScale(decimals, RoundingMode.DOWN);
    }

    /**
     * The value, or the default when the value is null.
     */
    public static BigDecimal getValue(BigDecimal value, BigDecimal defaultValue) {
        return value == null ? defaultValue : value;
    }

    public static BigDecimal getValueOrZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * True when the value is null or zero.
     */
    public static boolean isEmpty(BigDecimal value) {
        return value == null || value.signum() == 0;
    }

    /**
     * Formats as Brazilian currency without symbol (1.234,56); null formats as zero.
     */
    public static String toCurrency(BigDecimal value) {
        DecimalFormat format = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(new Locale("pt", "BR")));
        return format.format(getValueOrZero(value).setScale(2, RoundingMode.HALF_UP));
    }

    /**
     * Parses the text (dot as decimal separator; a comma is taken as the separator when there is no dot);
     * null or blank gives null.
     */
    public static BigDecimal valueOf(String value) {
        if (value == null || value.trim().length() == 0) {
            return null;
        }
        String s = value.trim();
        if (s.indexOf('.') < 0 && s.indexOf(',') >= 0) {
            s = s.replace(',', '.');
        }
        return new BigDecimal(s);
    }

    public static BigDecimal valueOf(double value) {
        return BigDecimal.valueOf(value);
    }

    public static BigDecimal valueOf(int value) {
        return BigDecimal.valueOf(value);
    }

    public static BigDecimal valueOf(long value) {
        return BigDecimal.valueOf(value);
    }
}
