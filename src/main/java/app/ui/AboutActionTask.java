/*
 * Runs one of the About screen's actions by kind. These open the compatibility or diagnostics
 * screens, open page anchors through openLink, start a feedback email or launch the document
 * picker. The email and picker launches catch RuntimeException, which includes the error thrown
 * when no app handles the intent, and show a fallback message instead of crashing.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;

import com.altenex.callguard.AboutActivity;
import com.altenex.callguard.CompatibilityActivity;
import com.altenex.callguard.DiagnosticsActivity;

    public final class AboutActionTask implements Runnable {
        public final int kind;
        public final AboutActivity activity;

        public AboutActionTask(AboutActivity activity, int kind) {
            this.kind = kind;
            this.activity = activity;
        }

        @Override
        public final void run() {
            switch (kind) {
                case 0: {
                    activity.startActivity(new Intent(activity, CompatibilityActivity.class));
                    return;
                }
                case 1: {
                    activity.openLink("#download");
                    return;
                }
                case 2: {
                    activity.openLink("#privacy");
                    return;
                }
                case 3: {
                    // The subject joins a fixed prefix with a label chosen by pickLocalized from
                    // three language variants. Uri.encode escapes its spaces and the middle dot
                    // for the mailto query.
                    String subject = "CallGuard Lite 1.1.0 · " + activity.pickLocalized("问题反馈", "お問い合わせ", "Feedback");
                    try {
                        activity.startActivity(new Intent("android.intent.action.SENDTO", Uri.parse("mailto:support@app.example?subject=" + Uri.encode(subject))));
                    }
                    catch (RuntimeException ex) {
                        // Without an email app, the address is shown in a copy dialog instead.
                        activity.showCopyDialog(activity.pickLocalized("无法打开邮件应用", "メールアプリを開けません", "Cannot open email app"), "support@app.example");
                    }
                    return;
                }
                case 4: {
                    try {
                        activity.startActivityForResult(new Intent("android.intent.action.OPEN_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType("*/*"), 804);
                    }
                    catch (RuntimeException ex) {
                        // A picker failure is reported in the status text rather than in a dialog.
                        activity.statusView.setText(activity.pickLocalized("无法打开文件选择器", "ファイルを選択できません", "File picker unavailable"));
                    }
                    return;
                }
                default: {
                    // Any kind outside 0 to 4 opens the diagnostics screen.
                    activity.startActivity(new Intent(activity, DiagnosticsActivity.class));
                }
            }
        }
    }
