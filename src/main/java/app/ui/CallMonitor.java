/*
 * Holds the shared state for watching call state across subscriptions. Listeners post updates
 * through handler to StateChangeTask, which edits tracker.subscriptionStates and calls primaryAction or
 * fallbackAction. Once released is set, pending updates are ignored and isRingingOrActive returns
 * false.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.ArrayList;

// Holds per-subscription call states; updates are applied through the main-looper handler.
public final class CallMonitor
{
	public final Context context;
	public final SessionTimeoutTask primaryAction;
	public final SessionTimeoutTask fallbackAction;
	public final CacheState tracker = new CacheState();
	public final ArrayList<Runnable> cleanups = new ArrayList<>();
	public final Handler handler = new Handler(Looper.getMainLooper());
	public boolean released;

	public CallMonitor(Context context, SessionTimeoutTask primaryAction, SessionTimeoutTask fallbackAction)
	{
		this.context = context;
		this.primaryAction = primaryAction;
		this.fallbackAction = fallbackAction;
	}

	public boolean isRingingOrActive()
	{
		// True only while some slot is ringing; off-hook on its own does not count.
		return !released && tracker.subscriptionStates.containsValue(TelephonyManager.CALL_STATE_RINGING);
	}
}
