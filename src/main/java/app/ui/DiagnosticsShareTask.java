/*
 * Joins `header` and `details` with a newline. Kind 0 copies that text. Any other kind first shows
 * the full text for review, and its positive button passes the same text to ClickAction kind 3 for
 * sharing.
 */
package app.ui;

import com.altenex.callguard.DiagnosticsActivity;

public final class DiagnosticsShareTask implements Runnable {
  public final int kind;
  public final DiagnosticsActivity activity;
  public final String header;
  public final String details;

  public DiagnosticsShareTask(DiagnosticsActivity activity, String header, String details, int kind) {
    this.kind = kind;
    this.activity = activity;
    this.header = header;
    this.details = details;
  }

  @Override public final void run() {
    String text = header + "\n" + details;
    if (kind == 0) {
      activity.copyText("CallGuard diagnostics", text);
    } else {
      DialogStyler.createDialogBuilder(activity)
          .setTitle(activity.pickLocalized("确认分享设备与诊断信息", "診断内容を確認", "Review device and diagnostic details"))
          .setMessage(text)
          .setNegativeButton(AppUtils.localize(activity, "取消"), null)
          .setPositiveButton(activity.pickLocalized("选择应用", "アプリを選択", "Choose app"),
              new ClickAction(activity, text, 3)).show();
    }
  }
}
