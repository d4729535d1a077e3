/*
 * Clears part of BackupActivity's state when a dialog is cancelled: kind 0 drops the restore waiting in the dialog
 * and refreshes the screen, while any other kind drops the pending data.
 */
package app.ui;

import android.content.DialogInterface;

import com.altenex.callguard.BackupActivity;

public final class BackupCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final BackupActivity activity;

    public BackupCancelListener(BackupActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

        @Override
        public final void onCancel(DialogInterface dialog) {
            switch (kind) {
                case 0:
                    activity.state.result = null;
                    activity.updateUi();
                    break;
                default:
                    activity.state.data = null;
                    break;
            }
        }

    }
