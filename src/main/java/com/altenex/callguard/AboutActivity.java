/*
 * Builds a scrollable about-and-help screen in code through a DialogStyler, with localized texts,
 * expandable rows and buttons backed by AboutActionTask instances numbered 0 to 5. openLink and
 * showCopyDialog work as a pair: a failed browser launch falls back to a dialog that shows the
 * address as selectable text with a copy button. onActivityResult handles request 804 by disabling
 * the check button, showing a processing status and running an ActivityTask on a separate thread.
 * checkApkButton and statusView are kept as fields for that result path.
 */
package com.altenex.callguard;

import app.ui.AboutActionTask;
import app.ui.ActivityTask;
import app.ui.AppUtils;
import app.ui.BaseSecureActivity;
import app.ui.ClickAction;
import app.ui.DialogStyler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class AboutActivity extends BaseSecureActivity {
  /**
   * Request code matched in onActivityResult; only results carrying this code start the APK check.
   */
  private static final int REQUEST_PICK_APK = 804;

  /**
   * Kept as fields because onActivityResult disables this button and writes the status after
   * onCreate has built them.
   */
  public Button checkApkButton;
  public TextView statusView;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    DialogStyler ui = new DialogStyler(this);
    LinearLayout body = ui.createPageLayout();

    // The scroll wrapper is set as content before any children exist; body stays the same object,
    // so everything added to it below still appears.
    setContentView(ui.wrapInScroll(body));

    ui.addHeader(body, this, AppUtils.localize(this, "关于与使用帮助"));

    LinearLayout profileRow = ui.createPanel();
    View logo = ui.createLogo();
    // Fixed 56 by 56 dp logo, converted to pixels so it scales with screen density.
    profileRow.addView(logo, new LinearLayout.LayoutParams(dpToPx(56), dpToPx(56)));
    ui.addWithBottomMargin(profileRow, ui.createText("CallGuard Lite", 24, ui.textColor, true), 3);
    ui.addWithBottomMargin(profileRow, ui.createText("1.1.0 · 35", 14, ui.secondaryTextColor, false), 8);
    // The name and version strings above are literal; only this tagline goes through
    // AppUtils.localize.
    ui.addWithBottomMargin(profileRow, ui.createText(AppUtils.localize(this, "不需要注册、广告或付费 API。"), 14, ui.accentColor, true), 0);
    ui.addWithBottomMargin(body, profileRow, 8);

    // Each addSection call adds a title and a two-line panel, with the second line in the
    // secondary color. All three strings are localized inside addSection, so raw source strings
    // are passed here.
    addSection(ui, body, "使用方法",
        "先授权来电识别。来电时点击 G 打开浏览器，点击 AI 进入辅助查询。",
        "复制后请自行提交，不会自动发送。");
    addSection(ui, body, "版本与隐私",
        "手动查询或明确开启桌面自动查询时才把号码交给外部服务；本应用不联网。",
        "历史和备注仅保存在设备中。清除或卸载可能删除数据。");
    addSection(ui, body, "常见问题",
        "已保存联系人、隐藏号码和第三方通话可能不显示查询。",
        "查询打开慢时，可在最近任务中锁定默认浏览器。无需强制后台常驻；系统仍可能回收进程。已保存联系人通常不触发查询。");

    LinearLayout lockBody = ui.createVerticalLayout();
    ui.addWithBottomMargin(lockBody, ui.createText(
        AppUtils.localize(this, "锁屏显示尚需实机确认。厂商特殊权限不能自动检测。"),
        14, ui.textColor, false), 8);
    ui.addWithBottomMargin(lockBody, ui.createText(
        AppUtils.localize(this, "若锁屏窗口影响接听，请切回轻量模式。"),
        13, ui.secondaryTextColor, false), 8);
    // The number given to AboutActionTask selects what the task does when the button is clicked;
    // this compatibility button uses 0.
    ui.addWithBottomMargin(lockBody, ui.createButton(AppUtils.localize(this, "兼容性与权限中心"), false, new AboutActionTask(this, 0)), 0);
    // lockBody becomes the content of the expandable row rather than a direct child of body.
    ui.addWithBottomMargin(body, ui.createExpandableRow(AppUtils.localize(this, "锁屏与来电提示"), null, lockBody), 8);

    LinearLayout historyBody = ui.createVerticalLayout();
    // pickLocalized receives three complete translations directly instead of a single source
    // string for localize.
    ui.addWithBottomMargin(historyBody, ui.createText(pickLocalized(
        "推荐使用加密备份。明文 JSON 包含完整号码和备注，文件提供方可能同步到云端。",
        "暗号化を推奨します。平文 JSON は番号とメモを含みます。",
        "Prefer encrypted backups. Plain JSON includes full numbers and notes and may sync via the file provider."),
        13, ui.secondaryTextColor, false), 0);
    ui.addWithBottomMargin(body, ui.createExpandableRow(AppUtils.localize(this, "本地备份与恢复"), null, historyBody), 8);

    ui.addSectionTitle(body, AppUtils.localize(this, "更新与反馈"));
    // updateBody collects the download, release-notes, privacy, feedback, APK-check and
    // diagnostics controls. It is attached to body only after it has been filled.
    LinearLayout updateBody = ui.createPanel();
    ui.addWithBottomMargin(updateBody, ui.createButton(pickLocalized("前往官网下载页", "公式ダウンロードページ", "Visit download page"),
        true, new AboutActionTask(this, 1)), 6);
    ui.addWithBottomMargin(updateBody, ui.createText(pickLocalized(
        "官网显示公开版。测试版可能更新，请先比较版本号。",
        "公式サイトは公開版です。テスト版をお使いの場合はバージョンをご確認ください。",
        "The public release may be older than your test build. Compare versions first."),
        13, ui.secondaryTextColor, false), 8);
    // Release notes are listed with the newest version first.
    LinearLayout releaseBody = ui.createVerticalLayout();
    ui.addWithBottomMargin(releaseBody, ui.createText(pickLocalized(
        "1.1.0 · 首页优先显示最近来电。升级曜石黑金，新增月光银和勃艮第红。",
        "1.1.0 · ホームで直近の着信を優先表示。黒曜ゴールドを刷新し、月光シルバーとブルゴーニュを追加。",
        "1.1.0 · Recent calls now appear higher on Home. Updated Obsidian Gold and added Moon Silver and Burgundy."),
        14, ui.textColor, true), 8);
    ui.addWithBottomMargin(releaseBody, ui.createText(pickLocalized(
        "1.0.0 · 首个正式版。支持来电一键查询、主题预览、号码遮挡和加密备份。",
        "1.0.0 · 初の正式版。着信時の番号検索、テーマのプレビュー、番号のマスク、暗号化バックアップに対応。",
        "1.0.0 · First stable release with one-tap lookup, theme previews, masked numbers and encrypted backups."),
        14, ui.textColor, true), 8);
    ui.addWithBottomMargin(releaseBody, ui.createText(pickLocalized(
        "0.9.21 · 改善大字体、平板布局和主题配色。",
        "0.9.21 · 大きな文字、タブレット表示、テーマの配色を改善。",
        "0.9.21 · Improved large text, tablet layouts and theme colors."),
        14, ui.textColor, true), 8);
    ui.addWithBottomMargin(releaseBody, ui.createText(pickLocalized(
        "0.9.20 · 弹窗和首页图标跟随主题，优化悬浮窗拖动区和预览间距。",
        "0.9.20 · ダイアログとホームのアイコンをテーマに合わせ、フロートの持ち手とプレビューの余白を調整。",
        "0.9.20 · Themed dialogs and home icon, updated overlay grip and preview spacing."),
        14, ui.textColor, true), 8);
    ui.addWithBottomMargin(releaseBody, ui.createText(pickLocalized(
        "0.9.19 · 新增官网下载、隐私说明和邮件反馈入口。",
        "0.9.19 · ダウンロード、プライバシー、メールでの問い合わせを追加。",
        "0.9.19 · Added download, privacy and email feedback links."),
        14, ui.textColor, true), 8);
    ui.addWithBottomMargin(releaseBody, ui.createText(pickLocalized(
        "0.9.18 · 新增加密备份、隐私保护、快速上手与安装包检查。",
        "0.9.18 · 暗号化バックアップ、プライバシー設定、初期設定と APK 確認。",
        "0.9.18 · Encrypted backups, privacy controls, quick start and APK checks."),
        14, ui.textColor, true), 8);
    ui.addWithBottomMargin(updateBody, ui.createExpandableRow(pickLocalized("版本更新记录", "更新履歴", "Release notes"), null, releaseBody), 6);
    ui.addWithBottomMargin(updateBody, ui.createButton(pickLocalized("查看隐私说明", "プライバシーについて", "Privacy notice"), false, new AboutActionTask(this, 2)), 6);
    ui.addWithBottomMargin(updateBody, ui.createButton(pickLocalized("邮件反馈问题", "メールで問い合わせる", "Email feedback"), false, new AboutActionTask(this, 3)), 6);
    ui.addWithBottomMargin(updateBody, ui.createText(pickLocalized(
        "只打开邮件草稿，不附加日志。请勿填写真实号码。",
        "下書きを開きます。ログは添付されません。電話番号は記入しないでください。",
        "Opens a draft without logs. Leave out real phone numbers."),
        13, ui.secondaryTextColor, false), 8);
    ui.addWithBottomMargin(updateBody, ui.createText(pickLocalized(
        "离线检查已下载的 APK。只核对包名、签名和版本，不会自动安装或联网查新。",
        "ダウンロード済み APK の署名・パッケージ名・バージョンを確認します。自動インストールやオンライン確認は行いません。",
        "Check a downloaded APK locally. Compares package, signer and version. No automatic installation or online checks."),
        13, ui.secondaryTextColor, false), 8);
    // Unlike the other buttons, this one is stored in a field so onActivityResult can disable it
    // while the check runs.
    checkApkButton = ui.createButton(pickLocalized("检查本地更新包", "APK を確認", "Check local APK"),
        true, new AboutActionTask(this, 4));
    ui.addWithBottomMargin(updateBody, checkApkButton, 6);
    // Starts empty and is set to a processing message in onActivityResult; it is made selectable
    // so its text can be copied.
    statusView = ui.createText("", 14, ui.textColor, true);
    statusView.setTextIsSelectable(true);
    ui.addWithBottomMargin(updateBody, statusView, 6);
    ui.addWithBottomMargin(updateBody, ui.createButton(AppUtils.localize(this, "诊断日志"), false, new AboutActionTask(this, 5)), 6);
    ui.addWithBottomMargin(updateBody, ui.createText(AppUtils.localize(this, "打开诊断页，确认内容后手动分享；不会自动上传。"), 12, ui.secondaryTextColor, false), 0);
    ui.addWithBottomMargin(body, updateBody, 8);

    LinearLayout helpBody = ui.createPanel();
    ui.addWithBottomMargin(helpBody, ui.createText(pickLocalized(
        "没有悬浮窗？先在设置里运行一键自检，检查来电识别、悬浮窗和通知。小米设备还需检查自启动、省电和锁屏显示。",
        "表示されない時は設定で自己診断を実行し、発信者識別・重ねて表示・通知を確認。Xiaomi では自動起動・省電力・ロック画面も確認してください。",
        "Missing overlay? Run the settings check for screening, overlays and notifications. On Xiaomi also check auto-start, power saving and lock-screen access."),
        14, ui.textColor, false), 6);
    ui.addWithBottomMargin(helpBody, ui.createText(pickLocalized(
        "找不到任务卡片？从桌面打开，在常用设置中关闭隐藏。升级时签名冲突请停止，不要先卸载。",
        "履歴カードがない場合はホームから開いて非表示を解除してください。署名が異なる場合はアンインストールせず停止してください。",
        "Missing task card? Open from the launcher and disable hiding in Settings. Stop if signatures differ. Do not uninstall first."),
        14, ui.textColor, false), 0);
    ui.addWithBottomMargin(body, helpBody, 8);
  }

  /**
   * Static helper that takes the context from the styler, so it needs no activity instance. It
   * adds a localized title, then a panel with firstLine in the main text color and secondLine in
   * the secondary color. The panel is appended to parent last.
   */
  public static void addSection(DialogStyler ui, LinearLayout parent, String title,
                                String firstLine, String secondLine) {
    Context context = ui.context;
    ui.addSectionTitle(parent, AppUtils.localize(context, title));
    LinearLayout panel = ui.createPanel();
    ui.addWithBottomMargin(panel, ui.createText(AppUtils.localize(context, firstLine), 14, ui.textColor, false), 8);
    ui.addWithBottomMargin(panel, ui.createText(AppUtils.localize(context, secondLine), 14, ui.secondaryTextColor, false), 0);
    ui.addWithBottomMargin(parent, panel, 8);
  }

  /**
   * Builds the address from a fixed base, a language-specific page chosen by pickLocalized (empty
   * for the first choice) and the page argument, then opens it with a VIEW intent.
   */
  public final void openLink(String page) {
    String url = "https://app-site.example/projects/callguardlite/"
        + pickLocalized("", "ja.html", "en.html") + page;
    // startActivity throws ActivityNotFoundException, a RuntimeException, when no app handles the
    // intent. Catching it falls back to the copy dialog showing the same address.
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } catch (RuntimeException opening) {
      showCopyDialog(pickLocalized("无法打开浏览器", "ブラウザを開けません", "Cannot open browser"), url);
    }
  }

  /**
   * Shows url as padded, selectable text in a themed dialog. The positive button runs ClickAction
   * action 0 with the url; the negative button has no listener and only closes the dialog.
   */
  public final void showCopyDialog(String title, String url) {
    TextView urlView = new TextView(this);
    urlView.setText(url);
    urlView.setTextIsSelectable(true);
    urlView.setPadding(dpToPx(24), dpToPx(12), dpToPx(24), dpToPx(12));
    DialogStyler.createDialogBuilder(this)
        .setTitle(title)
        .setView(urlView)
        .setPositiveButton(AppUtils.localize(this, "复制"),
            new ClickAction(this, url, 0))
        .setNegativeButton(AppUtils.localize(this, "取消"), null)
        .show();
  }

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // All checks must pass: the right request code, an OK result, and a non-null intent and URI. A
    // cancelled picker or missing data leaves the screen unchanged.
    if (requestCode == REQUEST_PICK_APK && resultCode == RESULT_OK
        && data != null && data.getData() != null) {
      checkApkButton.setEnabled(false);
      statusView.setText(AppUtils.localize(this, "处理中"));
      // The check runs on a named background thread to keep the UI thread free; nothing in this
      // method re-enables the button.
      new Thread(new ActivityTask(this, data, 0), "check-apk").start();
    }
  }
}
