/*
 * Saves a small crash summary in the "crash" preferences file: a capped count, a coarse kind and a
 * timestamp. It then hands the error to the wrapped handler, or ends the process if there is none.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;

import com.altenex.callguard.CallGuardApplication;

// Counts crashes by kind, then hands off to the previous handler or kills the process.
public final class CrashRecorder implements Thread.UncaughtExceptionHandler
{
	public final CallGuardApplication app;
	public final Thread.UncaughtExceptionHandler defaultHandler;

	public CrashRecorder(CallGuardApplication app, Thread.UncaughtExceptionHandler defaultHandler)
	{
		this.app = app;
		this.defaultHandler = defaultHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable error)
	{
		Thread.UncaughtExceptionHandler previous = defaultHandler;
		try
		{
			// No report body, symptoms, stack, search term, or phone number is retained on disk.
			SharedPreferences preferences = app.getSharedPreferences("crash", Context.MODE_PRIVATE);
			// Order matters: SecurityException and IllegalStateException are tested before
			// RuntimeException, so they get their own kinds, and any Error other than
			// OutOfMemoryError counts as other.
			String kind = error instanceof OutOfMemoryError ? "memory"
					: error instanceof SecurityException ? "permission"
					: error instanceof IllegalStateException ? "state"
					: error instanceof RuntimeException ? "runtime" : "other";
			// commit() writes synchronously, so the record is saved before the process dies; the
			// count stops at 1,000,000.
			preferences.edit()
					.putInt("count", Math.min(100_0000, preferences.getInt("count", 0) + 1))
					.putString("kind", kind)
					.putLong("at", System.currentTimeMillis())
					.commit();
		}
		catch (Throwable ignored)
		{
			// Failures while recording are swallowed, so the crash still reaches the previous
			// handler or ends the process.
			if (previous != null)
				previous.uncaughtException(thread, error);
			else
			{
				Process.killProcess(Process.myPid());
				System.exit(10);
			}
			return;
		}
		if (previous != null)
			previous.uncaughtException(thread, error);
		else
		{
			Process.killProcess(Process.myPid());
			System.exit(10);
		}
	}
}
