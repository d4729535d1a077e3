/*
 * Sorts CallRecords newest first by comparing `time` with the arguments swapped; `Long.compare`
 * avoids the overflow that subtracting timestamps could cause.
 */
package app.ui;

import java.util.Comparator;

public final class DescendingTimeComparator implements Comparator<CallRecord> {
  @Override public final int compare(CallRecord left, CallRecord right) {
    return Long.compare(right.time, left.time);
  }
}
