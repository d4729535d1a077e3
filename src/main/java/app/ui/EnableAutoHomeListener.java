/*
 * Enables auto_home from a confirm dialog: it stores true, checks the switch, and refreshes the
 * activity's summaries. which is ignored, so any button this listener is attached to turns the
 * setting on.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Switch;

import com.altenex.callguard.MainActivity;

public final class EnableAutoHomeListener implements DialogInterface.OnClickListener
{
	public final MainActivity activity;
	public final SharedPreferences prefs;
	public final Switch toggle;

	public EnableAutoHomeListener(MainActivity activity, SharedPreferences prefs, Switch toggle)
	{
		this.activity = activity;
		this.prefs = prefs;
		this.toggle = toggle;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		prefs.edit().putBoolean("auto_home", true).apply();
		toggle.setChecked(true);
		activity.refreshSummaries();
	}
}
