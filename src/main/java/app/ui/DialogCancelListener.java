/*
 * When a dialog is cancelled, records on the activity that onboarding has been seen.
 */
package app.ui;

import android.content.DialogInterface;

import com.altenex.callguard.MainActivity;

// Cancel handler; mode 0 also clears the dialog and the pending permission guide.
public final class DialogCancelListener implements DialogInterface.OnCancelListener
{
	public final int mode;
	public final MainActivity activity;

	public DialogCancelListener(MainActivity activity, int mode)
	{
		this.mode = mode;
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		// Mode 0 also sets guideActive to false, and pendingGuide becomes -1; every other mode
		// only marks onboarding as seen.
		if (mode == 0)
		{
			activity.dialog = null;
			activity.guideActive = false;
			activity.pendingGuide = -1;
			activity.markOnboardingSeen();
			return;
		}
		activity.markOnboardingSeen();
	}
}
