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
            int n = kind;
            AboutActivity aboutActivity = activity;
            switch (n) {
                case 0: {
                    aboutActivity.startActivity(new Intent(aboutActivity, CompatibilityActivity.class));
                    return;
                }
                case 1: {
                    aboutActivity.openLink("#download");
                    return;
                }
                case 2: {
                    aboutActivity.openLink("#privacy");
                    return;
                }
                case 3: {
                    // The subject joins a fixed prefix with a label chosen by pickLocalized from
                    // three language variants. Uri.encode escapes its spaces and the middle dot
                    // for the mailto query.
                    String subject = "CallGuard Lite 1.1.0 · " + aboutActivity.pickLocalized("问题反馈", "お問い合わせ", "Feedback");
                    try {
                        aboutActivity.startActivity(new Intent("android.intent.action.SENDTO", Uri.parse("mailto:support@app.example?subject=" + Uri.encode(subject))));
                    }
                    catch (RuntimeException ex) {
                        // Without an email app, the address is shown in a copy dialog instead.
                        aboutActivity.showCopyDialog(aboutActivity.pickLocalized("无法打开邮件应用", "メールアプリを開けません", "Cannot open email app"), "support@app.example");
                    }
                    return;
                }
                case 4: {
                    try {
                        aboutActivity.startActivityForResult(new Intent("android.intent.action.OPEN_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType("*/*"), 804);
                    }
                    catch (RuntimeException ex) {
                        // A picker failure is reported in the status text rather than in a dialog.
                        aboutActivity.statusView.setText(aboutActivity.pickLocalized("无法打开文件选择器", "ファイルを選択できません", "File picker unavailable"));
                    }
                    return;
                }
                default: {
                    // Any kind outside 0 to 4 opens the diagnostics screen.
                    aboutActivity.startActivity(new Intent(aboutActivity, DiagnosticsActivity.class));
                }
            }
        }
    }
