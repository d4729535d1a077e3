/*
 * Drops clicks that arrive under 350 ms after the last accepted one; an accepted click triggers
 * the theme's haptic feedback and then the action.
 */
package app.ui;

import android.os.SystemClock;
import android.view.View;

/** Ignores clicks that arrive within 350 ms of the previous accepted one. */
public final class DebouncedClickListener implements View.OnClickListener {
	public final DialogStyler styler;
	public final Runnable action;
	public long lastClickMillis;

	public DebouncedClickListener(DialogStyler styler, Runnable action) {
		this.styler = styler;
		this.action = action;
		// Starting at -1000 lets the first click through, since elapsedRealtime minus -1000 is at
		// least 1000.
		lastClickMillis = -1000L;
	}

	@Override
	public void onClick(View view) {
		long now = SystemClock.elapsedRealtime();
		if (now - lastClickMillis < 350L) {
			return;
		}
		lastClickMillis = now;
		styler.theme.performHaptic(view);
		action.run();
	}
}
