/*
 * Keeps a settings slider's label and its stored preference in step with the thumb. Each progress
 * change rewrites the label with the offset value. A stored int under prefKey is written at once
 * for changes made without a drag, or once when a drag ends. The touching flag, set by
 * onStartTrackingTouch and cleared by onStopTrackingTouch, decides which of those two paths saves.
 */
package app.ui;

import android.widget.SeekBar;
import android.widget.TextView;

import com.altenex.callguard.CallGuardApplication;
import com.altenex.callguard.MainActivity;
import com.altenex.callguard.R;

// 设置页 SeekBar 监听器：滑动时更新显示数值并保存设置
public final class PrefSliderListener implements SeekBar.OnSeekBarChangeListener {
    public final MainActivity activity;
    public final TextView valueView;
    public final String title;
    public final int min;
    public final String unit;
    public final String prefKey;
    /**
     * True from the start to the end of a touch drag; while it is true, onProgressChanged does not
     * save.
     */
    public boolean touching;

    public PrefSliderListener(MainActivity activity, TextView valueView, String title, int min, String unit, String prefKey) {
        this.activity = activity;
        this.valueView = valueView;
        this.title = title;
        this.min = min;
        this.unit = unit;
        this.prefKey = prefKey;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress always starts at 0, so min shifts it into the real range, e.g. min 5 and
        // progress 10 give 15.
        int value = progress + min;
        valueView.setText(activity.getString(R.string.format_slider, AppUtils.localize(activity, title), value, unit));

        if (fromUser) {
            // 未处于拖动中时立即保存
            if (!touching) {
                activity.prefs().edit().putInt(prefKey, value).apply();
                activity.refreshSummaries();
            }
            // Overlay keys are applied on every user change, even mid-drag, so the preview follows
            // the thumb; the timeout key gets no layout call here.
            if (!"timeout_seconds".equals(prefKey)) {
                activity.applyOverlayLayout(value, prefKey);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar s) {
        touching = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar s) {
        touching = false;
        // Saves the final position once per drag, with the same min offset as onProgressChanged.
        int value = s.getProgress() + min;
        activity.prefs().edit().putInt(prefKey, value).apply();
        // 模拟会话进行中时先结束，再刷新预览与摘要
        CallLookupSession session = ((CallGuardApplication) activity.getApplicationContext()).state;
        if (session.simulation) {
            session.endSession();
        }
        activity.refreshOverlayPreview();
        activity.refreshSummaries();
    }
}
