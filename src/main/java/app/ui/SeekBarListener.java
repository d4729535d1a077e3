/*
 * Forwards user slider moves to an IntConsumer and schedules a preview refresh for the next
 * animation frame.
 */
package app.ui;

import android.widget.SeekBar;

import com.altenex.callguard.AppearanceActivity;

import java.util.function.IntConsumer;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final AppearanceActivity activity; public final IntConsumer listener;
    public SeekBarListener(AppearanceActivity activity, IntConsumer listener) {this.activity = activity; this.listener = listener;}
    @Override
    public void onProgressChanged(SeekBar s, int value, boolean user) {
        // Programmatic progress changes are ignored. Removing the pending onClickHandler before
        // posting it again merges rapid moves into one run on the next frame.
        if (user) {listener.accept(value); activity.previewPanel.removeCallbacks(activity.onClickHandler); activity.previewPanel.postOnAnimation(activity.onClickHandler);} }
    @Override
    public void onStartTrackingTouch(SeekBar s) {}
    @Override
    public void onStopTrackingTouch(SeekBar s) {}
}
