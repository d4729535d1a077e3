/*
 * Creates one CallLookupSession per process with its timestamps unset, and chains a CrashRecorder
 * in front of any existing default uncaught-exception handler.
 */
package com.altenex.callguard;

import app.ui.CallLookupSession;
import app.ui.CrashRecorder;

import android.app.Application;

import java.lang.ref.WeakReference;

public final class CallGuardApplication extends Application {
    public final CallLookupSession state;

    public CallGuardApplication() {
        state = new CallLookupSession();
        // -1 marks each time as never recorded.
        state.lastGoogleQueryTime = -1L;
        state.lastAiQueryTime = -1L;
        state.lastLockAuthTime = -1L;
        state.lastEventTime = -1L;
        state.lockPromptRef = new WeakReference<>(null);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The previous handler is passed along so CrashRecorder can delegate to it.
        Thread.setDefaultUncaughtExceptionHandler(new CrashRecorder(this, previous));
    }
}
