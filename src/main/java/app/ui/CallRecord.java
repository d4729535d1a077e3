/*
 * Immutable value for one call-history row: number, notes, label, time in epoch milliseconds, and
 * a count that is shown only when above zero.
 */
package app.ui;

public final class CallRecord { public final String number, notes, label; public final long time; public final int count; public CallRecord(String number, String notes, String label, long time, int count) { this.number = number; this.notes = notes; this.label = label; this.time = time; this.count = count; } }
