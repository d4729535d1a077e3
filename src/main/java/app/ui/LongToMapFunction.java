/*
 * Function that ignores its Long argument and returns a new, empty, insertion-ordered
 * LinkedHashMap on each call. A non-Long argument throws ClassCastException at the cast.
 */
package app.ui;

import java.util.LinkedHashMap;
import java.util.function.Function;

public final class LongToMapFunction implements Function {
    @Override
    public final Object apply(Object obj) {
        Long l = (Long) obj;
        return new LinkedHashMap();
    }
}
