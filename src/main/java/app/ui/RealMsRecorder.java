/*
 * Records one duration sample under the real_ms key when run, so the write can be queued to run
 * later.
 */
package app.ui;

import android.content.Context;

// 记录 real_ms 样本
public final class RealMsRecorder implements Runnable {

    public final Context context;
    public final long durationMs;

    public RealMsRecorder(Context context, long durationMs) {
        this.context = context;
        this.durationMs = durationMs;
    }

    @Override
    public void run() {
        AppUtils.recordSample(context, "real_ms", durationMs);
    }
}
