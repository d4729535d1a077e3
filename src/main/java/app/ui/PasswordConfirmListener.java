/*
 * Positive-button handler for the backup password dialog. It checks that the password has at least
 * 8 characters and, when requireConfirm is set, that it matches the confirmation field. It then
 * copies the password into a char array and takes the pending backup bytes from the shared
 * BackupResultHolder. Finally it dismisses the dialog, refreshes the UI, and passes everything,
 * with localized error texts, to a BackupWriter on the background executor.
 */
package app.ui;

import android.app.AlertDialog;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.altenex.callguard.BackupActivity;


public final class PasswordConfirmListener implements View.OnClickListener {
    public final BackupActivity activity;
    public final EditText passwordInput;
    public final boolean requireConfirm;
    public final EditText confirmInput;
    public final AlertDialog dialog;
    public final Uri fileUri;

    public PasswordConfirmListener(BackupActivity activity, EditText passwordInput, boolean requireConfirm, EditText confirmInput, AlertDialog dialog, Uri fileUri) {
        this.activity = activity;
        this.passwordInput = passwordInput;
        this.requireConfirm = requireConfirm;
        this.confirmInput = confirmInput;
        this.dialog = dialog;
        this.fileUri = fileUri;
    }

    @Override
    public final void onClick(View view) {
        // length counts UTF-16 chars. For example, a 7-char entry puts an error on the field and
        // keeps the dialog open.
        if (passwordInput.length() < 8) {
            passwordInput.setError(activity.pickLocalized("至少 8 个字符", "8文字以上", "At least 8 characters"));
            return;
        }
        // When requireConfirm is false, the confirmation field is not compared at all.
        if (this.requireConfirm && !TextUtils.equals(passwordInput.getText(), this.confirmInput.getText())) {
            this.confirmInput.setError(activity.pickLocalized("两次密码不同", "一致しません", "Passwords differ"));
            return;
        }
        int length = passwordInput.length();
        char[] password = new char[length];
        // getChars copies exactly length chars from the field into the new array that BackupWriter
        // receives.
        passwordInput.getText().getChars(0, length, password, 0);
        BackupResultHolder backupResultHolder = activity.state;
        byte[] data = backupResultHolder.data;
        // Nulling data and setting dataTaken leaves the BackupWriter as the only holder of the
        // bytes. deliverResult later resets dataTaken to false.
        backupResultHolder.data = null;
        backupResultHolder.dataTaken = true;
        this.dialog.dismiss();
        // updateUi runs after the holder change, so the screen shows that the data has been taken.
        activity.updateUi();
        BackupActivity.BACKGROUND_EXECUTOR.execute(new BackupWriter(this.requireConfirm, activity.getApplicationContext(), password, this.fileUri, backupResultHolder, data, activity.pickLocalized("没有文件访问权限，请重新选择位置。", "ファイルへのアクセスが拒否されました。", "File access denied. Choose another location."), activity.pickLocalized("密码错误或文件已损坏，未导入数据。", "パスワードが違うかファイルが破損しています。", "Incorrect password or damaged file. Nothing imported.")));
    }
}
