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

    public DialogDismissListener(BackupActivity activity, EditText passwordInput, EditText confirmInput) {
        this.activity = activity;
        this.passwordInput = passwordInput;
        this.confirmInput = confirmInput;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // onDismiss fires however the dialog closes (confirm, cancel or back), so the typed
        // passwords are wiped in every case.
        passwordInput.getText().clear();
        this.confirmInput.getText().clear();
        activity.passwordDialog = null;
    }
}
