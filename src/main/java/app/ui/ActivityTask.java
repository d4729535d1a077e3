/*
 * Runs one of fifteen small UI or platform actions chosen by `kind`, casting `target` and `arg` to
 * the types that branch expects. Kind 0 copies a picked APK into the cache directory and compares
 * its package name, signers and version with the installed app. It then posts the resulting
 * message through `runOnUiThread` as a kind 1 task, which shows the message on the About screen.
 * Kind 13 styles a dialog and builds a kind 14 (default branch) task that tints list check marks.
 * It runs that task once and again on every layout change of the list.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.altenex.callguard.AboutActivity;
import com.altenex.callguard.AppearanceActivity;
import com.altenex.callguard.CompatibilityActivity;
import com.altenex.callguard.DiagnosticsActivity;
import com.altenex.callguard.QueryActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public final class ActivityTask implements Runnable {
  /**
   * Selects the branch in `run`; a `kind` paired with the wrong `target` or `arg` types fails with
   * ClassCastException only when the task runs.
   */
  public final int kind;
  public final Object target;
  public final Object arg;

  public ActivityTask(Object target, Object arg, int kind) {
    this.kind = kind;
    this.target = target;
    this.arg = arg;
  }

  @Override public final void run() {
    switch (kind) {
      case 0:
        Intent intent = (Intent) arg;
        AboutActivity host = (AboutActivity) target;
        Uri uri = intent.getData();
        File temp = null;
        String text = null;
        try {
          // The copy goes to a temp file under the cache directory so the `finally` block can
          // remove it on every path, including a too-large or failed copy.
          temp = File.createTempFile("update-", ".apk", host.getCacheDir());
          try (InputStream input = host.getContentResolver().openInputStream(uri);
               OutputStream output = new FileOutputStream(temp)) {
            // `openInputStream` can return null; throwing here sends that case to the generic
            // read-failure message.
            if (input == null) throw new IOException();
            byte[] buf = new byte[16 * 1024];
            // `total` is checked before each write, so the oversized chunk is never written: 1024
            // full reads of 16 KiB reach exactly 16,777,216 bytes and pass, while one more byte
            // stops the loop.
            int n, total = 0;
            while ((n = input.read(buf)) != -1) {
              total += n;
              if (total > 16 * 1024 * 1024) {
                text = host.pickLocalized("文件超过 16 MB", "16 MB を超えています", "File exceeds 16 MB");
                break;
              }
              output.write(buf, 0, n);
            }
          }
          // The signature check only runs on a file that was copied completely.
          if (text == null) {
            PackageManager pm = host.getPackageManager();
            // `getPackageArchiveInfo` returns null for a file it cannot parse, which falls into
            // the invalid-APK message below.
            PackageInfo archive = pm.getPackageArchiveInfo(temp.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
            PackageInfo current = pm.getPackageInfo(host.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            if (archive == null || archive.signingInfo == null) {
              text = host.pickLocalized("APK 无效或签名不可读", "APK または署名が無効です", "Invalid APK or unreadable signature");
            } else if (!host.getPackageName().equals(archive.packageName)) {
              text = host.pickLocalized("不是本应用的安装包", "別のアプリです", "Different application");
            } else if (!Arrays.equals(current.signingInfo.getApkContentsSigners(),
                archive.signingInfo.getApkContentsSigners())) {
              text = host.pickLocalized("签名不同，请勿安装", "署名が違います。インストールしないでください", "Different signature. Do not install.");
            } else {
              // For example, archive version code 12 against installed 11 gives the newer message,
              // while 11 or lower gives the not-newer one.
              boolean newer = archive.getLongVersionCode() > current.getLongVersionCode();
              text = "v" + archive.versionName + " · " + (newer
                  ? host.pickLocalized("签名一致，版本较新。请使用系统安装器更新。", "署名一致。新しいバージョンです。", "Matching signer, newer version. Use the system installer.")
                  : host.pickLocalized("签名一致，无需安装此版本。", "署名一致。更新不要です。", "Matching signer. This file is not newer."));
            }
          }
        } catch (SecurityException unused) {
          text = host.pickLocalized("文件访问被拒绝", "アクセスが拒否されました", "File access denied");
        } catch (Exception unused) {
          text = host.pickLocalized("读取失败，请检查文件与存储空间", "ファイルと空き容量を確認してください", "Check file and free space");
        } finally {
          // If immediate deletion fails, `deleteOnExit` is the fallback so the copied APK does not
          // stay in the cache.
          if (temp != null && !temp.delete()) temp.deleteOnExit();
        }
        host.runOnUiThread(new ActivityTask(host, text, 1));
        break;
      case 1:
        String result = (String) arg;
        AboutActivity about = (AboutActivity) target;
        // The copy may outlast the screen; a destroyed activity gets no view updates, and the
        // button stays disabled only in that case.
        if (!about.isDestroyed()) {
          about.checkApkButton.setEnabled(true);
          about.statusView.setText(result);
        }
        break;
      case 2:
        AppearanceActivity activity = (AppearanceActivity) target;
        LinearLayout preview = (LinearLayout) arg;
        // Reference check: the preview that was animated out comes back only if it is still the
        // activity's current `overlayButtons`, so a preview replaced in the meantime is left
        // alone.
        if (activity.actionButtons == preview) {
          activity.lookStore.animateToggle(preview, true, activity.leftEdge, null);
        }
        break;
      case 3:
        BackupResultHolder holder = (BackupResultHolder) target;
        // Kind 3 stores the bytes before delivering an empty message; kind 4 delivers its message
        // without touching `data`.
        holder.data = (byte[]) arg;
        holder.deliverResult("", null, false);
        break;
      case 4:
        ((BackupResultHolder) target).deliverResult((String) arg, null, false);
        break;
      case 5:
        ((TelephonyManager) target).listen((LegacyCallStateListener) arg, PhoneStateListener.LISTEN_NONE);
        break;
      case 6:
        ((TelephonyManager) target).unregisterTelephonyCallback((TelephonyCallStateListener) arg);
        break;
      case 7:
        AppUtils.appendLog((Context) target, (String) arg);
        break;
      case 8:
        CallLookupSession screeningState = (CallLookupSession) target;
        Context appContext = (Context) arg;
        // A non-null session context that is not a simulation means a real call is being handled,
        // so the simulation is refused with a toast.
        if (screeningState.context != null && !screeningState.simulation) {
          Toast.makeText(appContext, AppUtils.localize(appContext, "真实来电期间不可模拟"), Toast.LENGTH_SHORT).show();
        } else {
          try {
            screeningState.presentIncomingCall(appContext, "0600000000", true, SystemClock.elapsedRealtime());
          } catch (RuntimeException e) {
            // Any failure is logged by exception class name only, and the session is ended so no
            // half-started simulation remains.
            CallLookupSession.logEvent(appContext, "simulation error: " + e.getClass().getSimpleName());
            screeningState.endSession();
          }
        }
        break;
      case 9:
        RoleManager roleManager = (RoleManager) arg;
        CompatibilityActivity page = (CompatibilityActivity) target;
        try {
          // The screening role is requested only when the platform reports it available;
          // otherwise, or if the request throws, the app settings page opens instead.
          if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)) {
            page.startActivityForResult(roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING), 801);
          } else {
            page.openAppSettings();
          }
        } catch (RuntimeException e) {
          page.openAppSettings();
        }
        break;
      case 10:
        DialogStyler pageStyler = (DialogStyler) arg;
        DiagnosticsActivity diagnostics = (DiagnosticsActivity) target;
        // Clearing happens only through the positive button, which hands off to
        // CompatDialogListener kind 2; cancel just closes the dialog.
        DialogStyler.createDialogBuilder(diagnostics)
            .setMessage(AppUtils.localize(pageStyler.context, "确认清除诊断日志？"))
            .setNegativeButton(AppUtils.localize(pageStyler.context, "取消"), null)
            .setPositiveButton(AppUtils.localize(pageStyler.context, "清除"), new CompatDialogListener(diagnostics, 2)).show();
        break;
      case 11:
        AlertDialog[] dialogSlot = (AlertDialog[]) target;
        // A one-slot array holds the dialog; it is dismissed if already set, and the action runs
        // either way.
        if (dialogSlot[0] != null) dialogSlot[0].dismiss();
        ((MainActionRunnable) arg).run();
        break;
      case 12:
        ((QueryActivity) target).copyText("Phone number", (String) arg);
        break;
      case 13:
        AlertDialog dialog = (AlertDialog) target;
        DialogStyler styler = (DialogStyler) arg;
        int accent = styler.accentColor;
        // `getListView` is null for dialogs without a list, so check-mark tinting is skipped for
        // them.
        View list = dialog.getListView();
        if (list != null) {
          // The checked state is listed first because the first matching state set wins; the empty
          // set matches every view, so unchecked rows get `secondaryTextColor`.
          ColorStateList checkboxTint = new ColorStateList(
              new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
              new int[]{accent, styler.secondaryTextColor});
          ActivityTask retint = new ActivityTask(list, checkboxTint, 14);
          // Tinting once covers the rows present now; the layout-change listener holding the same
          // task reapplies it when the list lays out again.
          retint.run();
          list.addOnLayoutChangeListener(new TintUpdater(retint));
        }
        // `getButton` returns null for buttons the dialog never set, so only existing buttons are
        // recolored.
        int[] buttonIds = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        for (int id : buttonIds) {
          TextView button = dialog.getButton(id);
          if (button != null) {
            button.setTextColor(accent);
            button.setAllCaps(false);
          }
        }
        break;
      default:
        // Reached as kind 14 from the branch above; only CheckedTextView rows are changed, and the
        // check-mark tint is set only when a check-mark drawable exists.
        ListView listView = (ListView) target;
        ColorStateList tint = (ColorStateList) arg;
        for (int index = 0; index < listView.getChildCount(); index++) {
          View item = listView.getChildAt(index);
          if (item instanceof CheckedTextView) {
            CheckedTextView checkbox = (CheckedTextView) item;
            if (checkbox.getCheckMarkDrawable() != null) checkbox.setCheckMarkTintList(tint);
            checkbox.setCompoundDrawableTintList(tint);
          }
        }
        break;
    }
  }
}
