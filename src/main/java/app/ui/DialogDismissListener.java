/*
 * Cleanup that runs when the backup password dialog is dismissed: it empties both password fields
 * and clears BackupActivity's passwordDialog reference.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import com.altenex.callguard.BackupActivity;


public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final BackupActivity activity;
    public final EditText passwordInput;
    public final EditText confirmInput;

    public DialogDismissListener(BackupActivity backupActivity, EditText editText, EditText editText2) {
        this.activity = backupActivity;
        this.passwordInput = editText;
        this.confirmInput = editText2;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        BackupActivity backupActivity = this.activity;
        EditText editText = this.passwordInput;
        // onDismiss fires however the dialog closes (confirm, cancel or back), so the typed
        // passwords are wiped in every case.
        editText.getText().clear();
        this.confirmInput.getText().clear();
        backupActivity.passwordDialog = null;
    }
}
