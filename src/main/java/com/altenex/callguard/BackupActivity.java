/*
 * Runs the local backup screen: encrypted export, plain JSON export and restore, all tracked in
 * one BackupResultHolder that survives configuration changes through
 * onRetainNonConfigurationInstance. When the document picker returns, plain export and restore set
 * dataTaken and hand the holder, URI and application context to a BackupIoRunnable on the single
 * background thread. Encrypted export first opens a password dialog. updateUi redraws from the
 * holder after each change. It disables the buttons while a job runs, shows a restore preview when
 * a result is waiting, and opens an unlock dialog when state.data is set. The holder's weak
 * activityRef is set only between onResume and onPause.
 */
package com.altenex.callguard;

import app.ui.BackupClickListener;
import app.ui.BackupRunnable;
import app.ui.AppUtils;
import app.ui.BackupCancelListener;
import app.ui.BackupIoRunnable;
import app.ui.BackupResultHolder;
import app.ui.BaseSecureActivity;
import app.ui.ClickAction;
import app.ui.DialogDismissListener;
import app.ui.DialogStyler;
import app.ui.PasswordConfirmListener;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class BackupActivity extends BaseSecureActivity {
    /**
     * With a single thread, background jobs run one after another; being static, it outlives each
     * activity instance across rotation.
     */
    public static final ExecutorService BACKGROUND_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Posts work to the main thread from any thread.
     */
    public static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    // Export requests create a document; the restore request opens one.
    private static final int REQUEST_EXPORT = 721;
    private static final int REQUEST_RESTORE = 722;
    /**
     * Encrypted export also creates a document, but it goes through the password dialog before any
     * I/O starts.
     */
    private static final int REQUEST_EXPORT_ENCRYPTED = 723;

    public DialogStyler ui;
    public Button exportButton;
    public Button encryptedButton;
    public Button restoreButton;
    public TextView statusText;
    public AlertDialog restoreDialog;
    public AlertDialog passwordDialog;
    /**
     * True only between onResume and onPause.
     */
    public boolean resumed;
    /**
     * Shared with background runnables; must be non-null before any UI method runs.
     */
    public BackupResultHolder state;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a rotation this returns the previous instance's holder, so an in-flight job or
        // pending preview carries over.
        Object retainedState = getLastNonConfigurationInstance();
        if (retainedState instanceof BackupResultHolder) {
            state = (BackupResultHolder) retainedState;
        } else {
            state = new BackupResultHolder();
            // An empty weak reference and an empty message keep onPause's clear() and updateUi's
            // message.isEmpty() from meeting null.
            state.activityRef = new WeakReference<>(null);
            state.message = "";
        }
        ui = new DialogStyler(this);
        LinearLayout content = ui.createPageLayout();
        setContentView(ui.wrapInScroll(content));
        ui.addHeader(content, this, AppUtils.localize(ui.context, "本地备份与恢复"));
        LinearLayout panel = ui.createPanel();
        ui.addWithBottomMargin(panel,
                ui.createText(pickLocalized(
                                "备份包含号码、时间、备注和设置。推荐使用密码加密。请妥善保管密码，忘记后无法找回。",
                                "番号・時刻・メモ・設定を保存します。暗号化を推奨します。パスワードは再発行できません。",
                                "Includes numbers, times, notes and settings. Use encryption and keep the password safe. It cannot be recovered."),
                        15f, ui.textColor, true), 12);
        // Runnable codes 2, 0 and 1 select encrypted export, plain export and restore.
        encryptedButton = ui.createButton(pickLocalized("密码加密备份", "暗号化して保存", "Encrypted backup"), true,
                new BackupRunnable(this, 2));
        ui.addWithBottomMargin(panel, encryptedButton, 8);
        ui.addWithBottomMargin(panel,
                ui.createText(AppUtils.localize(ui.context, "不会包含诊断日志、系统权限或签名密钥。"), 13f, ui.secondaryTextColor, false), 12);
        exportButton = ui.createButton(pickLocalized("导出明文 JSON", "平文 JSON を保存", "Export unencrypted JSON"), false,
                new BackupRunnable(this, 0));

        restoreButton = ui.createButton(AppUtils.localize(ui.context, "恢复备份"), false, new BackupRunnable(this, 1));

        ui.addWithBottomMargin(panel, exportButton, 8);
        ui.addWithBottomMargin(panel, restoreButton, 8);
        // Empty at first; updateUi fills it from the holder.
        statusText = ui.createText("", 13f, ui.secondaryTextColor, false);
        ui.addWithBottomMargin(panel, statusText, 0);
        ui.addWithBottomMargin(content, panel, 8);
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        // Rebinds the holder to the live instance, and updateUi picks up any change that finished
        // while paused.
        state.activityRef = new WeakReference<>(this);
        updateUi();
    }

    @Override
    public final void onPause() {
        resumed = false;
        // Drops the reference so a paused or destroyed instance is not reached through the holder.
        state.activityRef.clear();
        super.onPause();
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return state;
    }

    @SuppressWarnings("deprecation")
    public final void launchFilePicker(int requestCode) {
        // Both export codes, 721 and 723, create a document; only 722 opens one.
        boolean export = requestCode != REQUEST_RESTORE;
        // No new picker while a job runs or a preview waits.
        if (state.dataTaken || state.result != null) return;
        try {
            Intent intent = new Intent(export ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(requestCode == REQUEST_EXPORT_ENCRYPTED ? "application/octet-stream" :
                            export ? "application/json" : "*/*");
            if (export) intent.putExtra(Intent.EXTRA_TITLE, requestCode == REQUEST_EXPORT_ENCRYPTED ?
                    "CallGuardLite.cgl" : "CallGuardLite-backup.json");
            startActivityForResult(intent, requestCode);
        } catch (RuntimeException exception) {
            state.message = "文件无效、过大或无法读取；未导入无效数据。";
            updateUi();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are ignored on cancel, on an empty URI, for other request codes, or while a job
        // is already running.
        if (resultCode == RESULT_OK && data != null && data.getData() != null &&
                (requestCode == REQUEST_EXPORT ||
                        requestCode == REQUEST_RESTORE || requestCode == REQUEST_EXPORT_ENCRYPTED) &&
                !state.dataTaken) {
            Uri uri = data.getData();
            if (requestCode == REQUEST_EXPORT_ENCRYPTED) {
                // dataTaken stays false here, so the buttons remain enabled until a password is
                // confirmed.
                showPasswordDialog(uri);
                return;
            }
            BackupResultHolder holder = state;
            // The application context keeps the background job from holding this activity.
            Context appContext = getApplicationContext();
            // Setting this before updateUi disables the buttons, shows the processing status and
            // blocks back and finish.
            holder.dataTaken = true;
            holder.message = "";
            updateUi();
            if (requestCode == REQUEST_EXPORT)
                BACKGROUND_EXECUTOR.execute(new BackupIoRunnable(appContext, uri, holder, 0));
            else
                BACKGROUND_EXECUTOR.execute(new BackupIoRunnable(appContext, uri, holder, 1));
        }
    }

    public final void updateUi() {
        // A null pendingUri opens the dialog in unlock mode; the field check keeps one dialog per
        // instance, and a new one is built after rotation.
        if (state.data != null && passwordDialog == null) showPasswordDialog(null);
        boolean enabled = !state.dataTaken && state.result == null;
        exportButton.setEnabled(enabled);
        restoreButton.setEnabled(exportButton.isEnabled());
        encryptedButton.setEnabled(exportButton.isEnabled());
        // While a job runs, the processing text wins over any stored message.
        statusText.setText(state.dataTaken ? AppUtils.localize(ui.context, "处理中") : state.message.isEmpty() ? "" :
                AppUtils.localize(ui.context, state.message));
        if (state.failed) {
            setResult(RESULT_OK);
            Toast.makeText(this, AppUtils.localize(ui.context, "备份已恢复"), Toast.LENGTH_LONG).show();
            // The finish override ignores this call while dataTaken is still set.
            finish();
            return;
        }
        // restoreDialog belongs to the instance, so a preview still pending after rotation is
        // shown again.
        if (state.result != null && (restoreDialog == null || !restoreDialog.isShowing())) {
            JSONObject result = state.result;
            // Counts are array or key sizes, for example 3 history entries, 2 notes and 5 settings
            // fill the format with 3, 2 and 5.
            String summary = getString(R.string.format_backup_preview, AppUtils.localize(ui.context, "保存的来电"),
                    result.optJSONArray("history").length(), AppUtils.localize(ui.context, "备注数量"),
                    result.optJSONObject("notes").length(), AppUtils.localize(ui.context, "设置项目"),
                    result.optJSONObject("settings").length());
            if (result.has("created"))
                summary += "\n" + DateFormat.getDateTimeInstance().format(new Date(result.optLong("created"))) +
                        "  ·  v" + result.optString("version", "—");
            restoreDialog = DialogStyler.createDialogBuilder(this).setTitle(AppUtils.localize(ui.context, "确认恢复"))
                    .setMessage(summary + "\n\n" + AppUtils.localize(ui.context, "恢复会合并历史和备注（同号码保留本机备注），并覆盖备份中受支持的设置。历史仍受保留期限和200条上限约束。建议先导出当前数据。"))
                    .setNegativeButton(AppUtils.localize(ui.context, "取消"), new BackupClickListener(this, 0))
                    .setOnCancelListener(new BackupCancelListener(this, 0))
                    .setPositiveButton(AppUtils.localize(ui.context, "恢复"), new ClickAction(this,
                            result, 1)).create();
            restoreDialog.show();
        }
    }

    public final void showPasswordDialog(Uri pendingUri) {
        // A URI means encrypting a new export; null means unlocking data already held in
        // state.data.
        boolean export = pendingUri != null;
        LinearLayout layout = ui.createVerticalLayout();
        layout.setPadding(dpToPx(18), dpToPx(8), dpToPx(18), dpToPx(4));
        EditText first = createPasswordField(pickLocalized("密码（8–128 个字符）", "パスワード（8～128文字）", "Password (8–128 characters)"));

        EditText second = createPasswordField(pickLocalized("再次输入密码", "再入力", "Repeat password"));

        ui.addWithBottomMargin(layout, first, 8);

        // Only export asks for the password twice.
        if (export) ui.addWithBottomMargin(layout, second, 8);
        passwordDialog = DialogStyler.createDialogBuilder(this).setTitle(pickLocalized(export ? "加密备份" : "解密备份",
                        export ? "暗号化" : "復号", export ? "Encrypt backup" : "Unlock backup"))
                .setView(layout).setNegativeButton(AppUtils.localize(this, "取消"), new BackupClickListener(this, 2))
                .setOnCancelListener(new BackupCancelListener(this, 1))
                .setPositiveButton(android.R.string.ok, null).create();
        passwordDialog.setOnDismissListener(new DialogDismissListener(this, first, second));
        // Keeps the password dialog out of screenshots and screen recording.
        passwordDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        passwordDialog.show();
        first.requestFocus();
        passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new PasswordConfirmListener(this, first, export, second, passwordDialog, pendingUri));
    }

    public final EditText createPasswordField(String hint) {
        EditText field = new EditText(this);
        ui.styleEditText(field);
        field.setHint(hint);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Caps input at the 128-character maximum in the hint; the 8-character minimum is not
        // enforced here.
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
        // Keeps typed passwords out of saved instance state.
        field.setSaveEnabled(false);
        field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        return field;
    }

    @Override
    public final void onBackPressed() {
        // Back is ignored while a job runs.
        if (!state.dataTaken) super.onBackPressed();
    }

    @Override
    public final void onDestroy() {
        // Dismissing here keeps the dialogs' windows from leaking when the instance is destroyed.
        if (restoreDialog != null) restoreDialog.dismiss();
        if (passwordDialog != null) passwordDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public final void finish() {
        // Tolerates a null state, and refuses to close while a job is in progress.
        if (state == null || !state.dataTaken) super.finish();
    }

}
