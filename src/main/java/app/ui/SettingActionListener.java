/*
 * Click handler for three kinds of setting controls in MainActivity, chosen by mode; the
 * three-argument constructor fixes mode 1. Mode 0 handles the auto-home switch. Turning it off
 * saves at once; turning it on reverts the switch and shows a disclosure dialog whose Enable
 * button goes to EnableAutoHomeListener. Mode 1 saves a boolean preference named by extra, taken
 * from the switch state. It refuses "device_gate" unless a secure screen lock exists. Other modes
 * validate a typed phone number and open QueryActivity with it.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.altenex.callguard.MainActivity;
import com.altenex.callguard.QueryActivity;

import java.text.Normalizer;

public final class SettingActionListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final TextView view;
    public final Object extra;

    public SettingActionListener(MainActivity activity, String key, Switch settingSwitch) {
        this.mode = 1;
        this.activity = activity;
        this.extra = key;
        this.view = settingSwitch;
    }

    public SettingActionListener(MainActivity activity, TextView view, Object extra, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.view = view;
        this.extra = extra;
    }

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        switch (this.mode) {
            case 0:
                Switch autoHomeSwitch = (Switch) this.view;
                // The click has already toggled the switch, so isChecked is the state the user
                // just asked for.
                boolean isChecked = autoHomeSwitch.isChecked();
                SharedPreferences sharedPreferences = (SharedPreferences) this.extra;
                if (!isChecked) {
                    sharedPreferences.edit().putBoolean("auto_home", false).apply();
                    mainActivity.refreshSummaries();
                    return;
                } else {
                    // The switch stays off until the user accepts. Only EnableAutoHomeListener can
                    // leave it on.
                    autoHomeSwitch.setChecked(false);
                    DialogStyler.createDialogBuilder(mainActivity).setTitle(AppUtils.localize(mainActivity, "智能自动查询")).setMessage(mainActivity.pickLocalized("当你停留在桌面且条件满足时，浏览器会自动把来电号码交给 Google 搜索，可能留下搜索记录。使用情况访问仅用于判断前台应用。是否开启？", "ホーム画面で条件を満たすとブラウザ経由で番号を Google に送信します。検索履歴が残る場合があります。使用状況は前面アプリの判定に使います。", "When eligible on the home screen, the browser sends the caller’s number to Google automatically. Search history may be saved. Usage access checks the foreground app. Enable?")).setNegativeButton(AppUtils.localize(mainActivity, "取消"), null).setPositiveButton(mainActivity.pickLocalized("开启", "有効にする", "Enable"), new EnableAutoHomeListener(mainActivity, sharedPreferences, autoHomeSwitch)).show();
                    return;
                }
            case 1:
                String key = (String) this.extra;
                Switch settingSwitch = (Switch) this.view;
                if (key.equals("device_gate") && settingSwitch.isChecked()) {
                    KeyguardManager keyguardManager = mainActivity.getSystemService(KeyguardManager.class);
                    // Any failing check (no KeyguardManager, no secure lock, or no
                    // confirm-credential intent) reverts the switch and shows a long toast without
                    // saving.
                    if (keyguardManager == null || !keyguardManager.isDeviceSecure() || keyguardManager.createConfirmDeviceCredentialIntent("CallGuard Lite", null) == null) {
                        settingSwitch.setChecked(false);
                        Toast.makeText(mainActivity, mainActivity.pickLocalized("请先设置设备锁屏密码", "画面ロックを設定してください", "Set up a device screen lock first"), Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // The preference key is extra itself, so each switch built with this constructor
                // writes a preference under its own name.
                mainActivity.prefs().edit().putBoolean(key, settingSwitch.isChecked()).apply();
                mainActivity.refreshStatus();
                mainActivity.refreshRecentCall();
                Toast.makeText(mainActivity, AppUtils.localize(mainActivity, "已保存"), Toast.LENGTH_SHORT).show();
                return;
            default:
                EditText editText = (EditText) this.view;
                String input = editText.getText().toString();
                String number = "";
                // Input longer than 128 chars skips normalization. number stays empty, so the
                // invalid-format error is shown.
                if (input != null && input.length() <= 128) {
                    // NFKC folds full-width digits and symbols into their ASCII forms before
                    // trimming; for example, full-width "１２３" becomes "123".
                    String trim = Normalizer.normalize(input, Normalizer.Form.NFKC).trim();
                    // A "tel:" prefix is removed regardless of case, so "TEL:123" and "tel:123"
                    // both pass "123" to normalizePhoneNumber.
                    if (trim.regionMatches(true, 0, "tel:", 0, 4)) {
                        trim = trim.substring(4);
                    }
                    number = AppUtils.normalizePhoneNumber(trim);
                }
                // An empty result from normalizePhoneNumber counts as invalid. The dialog stays
                // open with an error on the field.
                if (number.isEmpty()) {
                    editText.setError(AppUtils.localize(mainActivity, "号码格式无效"));
                    return;
                } else {
                    ((AlertDialog) this.extra).dismiss();
                    mainActivity.startActivity(new Intent(mainActivity, QueryActivity.class).putExtra("number", number));
                    return;
                }
        }
    }
}
