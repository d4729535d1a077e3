/*
 * Handles a pick from a list dialog whose entries match the given string array, which is indexed
 * by which. Mode 0 saves the language, ends the app's lookup session and recreates the activity;
 * any other mode opens a confirm dialog.
 */
package app.ui;

import android.content.DialogInterface;

import com.altenex.callguard.CallGuardApplication;
import com.altenex.callguard.MainActivity;

// Mode 0 applies the chosen language; otherwise asks whether to resume automatic lookup for the
// chosen entry.
public final class LanguageChoiceListener implements DialogInterface.OnClickListener
{
	public final int mode;
	public final MainActivity activity;
	public final String[] languages;

	public LanguageChoiceListener(MainActivity activity, String[] languages, int mode)
	{
		this.mode = mode;
		this.activity = activity;
		this.languages = languages;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (mode == 0)
		{
			// which indexes languages directly, so the array must follow the dialog's item order.
			activity.prefs().edit().putString("language", languages[which]).apply();
			((CallGuardApplication)activity.getApplicationContext()).state.endSession();
			// Recreating rebuilds the activity's text with the newly stored language.
			activity.recreate();
			return;
		}
		// Confirm passes the array and the index to ChoiceClickListener; cancel uses
		// ConfirmDialogListener with code 8.
		DialogStyler.createDialogBuilder(activity).setMessage(AppUtils.localize(activity, "恢复此号码的自动查询？"))
				.setNegativeButton(AppUtils.localize(activity, "取消"), new ConfirmDialogListener(activity, 8))
				.setPositiveButton(AppUtils.localize(activity, "恢复"), new ChoiceClickListener(activity, languages, which)).show();
	}
}
