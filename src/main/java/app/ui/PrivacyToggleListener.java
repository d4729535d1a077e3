/*
 * Writes a switch's checked state to shared preferences each time the user flips it.
 */
package app.ui;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

// Stores one of two boolean settings, chosen by mode.
public final class PrivacyToggleListener implements CompoundButton.OnCheckedChangeListener
{
	public final int mode;
	public final SharedPreferences prefs;

	public PrivacyToggleListener(SharedPreferences prefs, int mode)
	{
		this.prefs = prefs;
		this.mode = mode;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked)
	{
		// Any mode other than 0 writes skip_notes, so only mode 0 selects prefer_edge; apply()
		// saves asynchronously.
		if (mode == 0)
			prefs.edit().putBoolean("prefer_edge", checked).apply();
		else
			prefs.edit().putBoolean("skip_notes", checked).apply();
	}
}
