package unnamed;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Formats a value with a given number of decimals, without grouping or exponent. */
class NumberFormatter {

    static String format(double value, int digits) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return Double.toString(value);
        }
        return new BigDecimal(value).setScale(digits, RoundingMode.HALF_UP).toPlainString();
    }
}
