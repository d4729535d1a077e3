/*
 * Runs its task again each time the view it listens to lays out, so rows a list adds later get
 * the same tint.
 */
package app.ui;

import android.view.View;

public final class TintUpdater implements View.OnLayoutChangeListener {
    public final Runnable task;

    public TintUpdater(Runnable task) {
        this.task = task;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        task.run();
    }
}
