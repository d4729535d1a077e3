/*
 * Acts on BackupActivity and its shared state when a backup dialog button is pressed. The mode
 * decides whether the picker opens or a pending item is dropped.
 */
package app.ui;

import android.content.DialogInterface;

import com.altenex.callguard.BackupActivity;

public final class BackupClickListener implements DialogInterface.OnClickListener {
    // Tagged union: mode 0 = clear the pending restore and refresh the UI,
    //               mode 1 = open the file picker, otherwise clear the pending request.
    public final int mode; public final BackupActivity activity;
    public BackupClickListener(BackupActivity a, int mode) {activity = a; this.mode = mode;}
    @Override
    public void onClick(DialogInterface d, int w) {
        // Only mode 0 calls updateUi; the other branches leave the screen as it is.
        if (mode == 1) activity.launchFilePicker(721);
        else if (mode == 0) { activity.state.result = null; activity.updateUi(); }
        else activity.state.data = null;
    }
}
