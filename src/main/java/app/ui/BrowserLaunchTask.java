/*
 * Deferred launcher for QueryActivity. Mode 0 opens a search for the query. Any other mode copies
 * a research prompt built from the query to the clipboard, then opens the ChatGPT app or, if it is
 * not installed, its website. Only ActivityNotFoundException is caught, and each case shows its
 * own localized toast.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.altenex.callguard.QueryActivity;

// 延迟启动浏览器搜索 / AI 研究
public final class BrowserLaunchTask implements Runnable {

    public final int mode;
    public final QueryActivity activity;
    public final String query;
    public final DialogStyler ui;

    public BrowserLaunchTask(QueryActivity activity, String query, DialogStyler ui, int which) {
        this.mode = which;
        this.activity = activity;
        this.query = query;
        this.ui = ui;
    }

    @Override
    public void run() {
		switch (mode) {
            case 0:
                try {
                    QueryActivity.launchSearch(activity, AppUtils.buildSearchIntentWithFallback(activity, query), "manual_google");
                } catch (ActivityNotFoundException ignored) {
                    Toast.makeText(activity, AppUtils.localize(ui.context, "未找到浏览器"), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                // Copying first means the prompt is already on the clipboard even if no app can be
                // launched.
                activity.copyText("CallGuard", AppUtils.buildResearchPrompt(activity, query));
                Intent appIntent = activity.getPackageManager().getLaunchIntentForPackage("com.openai.chatgpt");
                // 已安装 ChatGPT App 时直接启动，否则用浏览器打开网页版
                Intent intent = appIntent != null ? appIntent : new Intent(Intent.ACTION_VIEW, Uri.parse("https://chatgpt.com/"));
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                    Toast.makeText(activity, AppUtils.localize(ui.context, "未找到可用应用"), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
