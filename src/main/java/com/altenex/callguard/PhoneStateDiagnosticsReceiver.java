/*
 * Logs phone-state broadcasts for diagnostics while the enabled setting is on, ignoring other
 * actions and any state other than ringing, off-hook and idle.
 */
package com.altenex.callguard;

import app.ui.CallLookupSession;
import app.ui.BackgroundTask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

public final class PhoneStateDiagnosticsReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) return;
        if (!context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getBoolean("enabled", true)) return;
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (!TelephonyManager.EXTRA_STATE_RINGING.equals(state)
                && !TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)
                && !TelephonyManager.EXTRA_STATE_IDLE.equals(state)) return;
        String message = "phone broadcast state=" + state;
        Log.i("CallGuard", message);
        // goAsync keeps the broadcast open after onReceive returns; the PendingResult is passed
        // with the message to a BackgroundTask run on logExecutor.
        PendingResult pending = goAsync();
        Context app = context.getApplicationContext();
        CallLookupSession.logExecutor.execute(new BackgroundTask(app, message, pending, 3));
    }
}
