/*
 * Swaps in SettingActionListener as the positive button's handler. getButton returns null until the
 * dialog is shown, so this must run from onShow. A listener set directly on the button also
 * replaces AlertDialog's automatic dismiss.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.altenex.callguard.MainActivity;

// Replaces the positive button's click handler once the dialog is shown.
public final class DialogShowListener implements DialogInterface.OnShowListener
{
	public final MainActivity activity;
	public final AlertDialog dialog;
	public final EditText input;

	public DialogShowListener(MainActivity activity, AlertDialog dialog, EditText input)
	{
		this.activity = activity;
		this.dialog = dialog;
		this.input = input;
	}

	@Override
	public void onShow(DialogInterface dialogInterface)
	{
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new SettingActionListener(activity, input, dialog, 2));
	}
}
