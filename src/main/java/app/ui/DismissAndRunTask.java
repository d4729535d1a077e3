/*
 * The arrays let the dialog be filled in after the task is built, because dialogs[0] is read only
 * when the task runs; a null entry skips the dismiss.
 */
package app.ui;

import android.app.AlertDialog;

// Dismisses the dialog held in dialogs[0], then runs the chosen callback.
public final class DismissAndRunTask implements Runnable
{
	public final AlertDialog[] dialogs;
	public final Runnable[] callbacks;
	public final int index;

	public DismissAndRunTask(AlertDialog[] dialogs, Runnable[] callbacks, int index)
	{
		this.dialogs = dialogs;
		this.callbacks = callbacks;
		this.index = index;
	}

	@Override
	public void run()
	{
		if (dialogs[0] != null) dialogs[0].dismiss();
		callbacks[index].run();
	}
}
