/*
 * Rebuilds the DiagnosticsActivity report; kind 0 always rebuilds, while any other kind rebuilds
 * only if the activity is neither finishing nor destroyed.
 */
package app.ui;

import com.altenex.callguard.DiagnosticsActivity;

public final class DiagnosticsTask implements Runnable {
  public final int kind;
  public final DiagnosticsActivity activity;

  public DiagnosticsTask(DiagnosticsActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override public final void run() {
    if (kind == 0) {
      activity.buildReport();
    } else {
      if (!activity.isFinishing() && !activity.isDestroyed()) activity.buildReport();
    }
  }
}
