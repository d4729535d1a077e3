/*
 * Accepts zero and positive longs and rejects negatives, e.g. 0 passes and -1 fails.
 */
package app.ui;

import java.util.function.LongPredicate;

/**
 * 判断数值是否非负。
 */
public final class NonNegativePredicate implements LongPredicate {
    @Override
    public boolean test(long value) {
        return value >= 0;
    }
}
