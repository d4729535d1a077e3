/*
 * Runnable whose run does nothing, used where an action is required but the real handler is
 * attached later.
 */
package app.ui;

public final class NoOpRunnable implements Runnable { @Override public void run() {} }
