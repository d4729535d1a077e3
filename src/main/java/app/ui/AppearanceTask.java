/*
 * Carries out one Appearance screen action chosen by `kind`: refresh the preview, close, save,
 * animate the preview, change theme slots, or reset to defaults. The slot-changing branches call
 * `rebuildControls` before `buildPreview` so controls and preview show the same values. Saving
 * builds both preference editors on the calling thread and commits them on a separate
 * "save-appearance" thread through BackgroundTask kind 0.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.LinearLayout;

import com.altenex.callguard.AppearanceActivity;

public final class AppearanceTask implements Runnable {
  public final int kind;
  public final AppearanceActivity activity;

  public AppearanceTask(AppearanceActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override public final void run() {
    AppearanceActivity page = activity;
    switch (kind) {
      case 0:
        // On tab 1 with an existing preview, only its width and button style are updated in place;
        // every other case rebuilds the whole preview.
        if (page.selectedTab == 1 && page.actionButtons != null) {
          page.actionButtons.getLayoutParams().width = page.dpToPx(page.lookStore.themeValues[18]);
          page.lookStore.applyButtonStyle(page.actionButtons, page.lookStore.themeValues[19]);
          page.actionButtons.requestLayout();
        } else {
          page.buildPreview();
        }
        break;
      case 1:
        page.finish();
        break;
      case 2:
        // `dirty` is set on the first save and the button is disabled, so a second trigger while
        // saving does nothing.
        if (!page.dirty) {
          page.dirty = true;
          page.applyButton.setEnabled(false);
          page.applyButton.setText(page.localize("保存中|保存中|Saving"));
          SharedPreferences.Editor appearance = page.prefs.edit().putBoolean("left", page.leftEdge);
          for (int key : ThemeConfig.copyKeys(20)) {
            // `zeroBased` maps each key to its slot in `themeValues`, and `keyName` gives the
            // preference name the value is saved under.
            appearance.putInt(ThemeConfig.keyName(key), page.lookStore.themeValues[ThemeConfig.zeroBased(key)]);
          }
          SharedPreferences.Editor routing = page.getSharedPreferences("routing", Context.MODE_PRIVATE)
              .edit().putBoolean("mini", page.mini);
          new Thread(new BackgroundTask(page, appearance, routing, 0), "save-appearance").start();
        }
        break;
      case 3:
        LinearLayout preview = page.actionButtons;
        // The preview animates out, and ActivityTask kind 2 runs afterwards to animate it back in,
        // but only if the same preview is still current.
        page.lookStore.animateToggle(preview, false, page.leftEdge,
            new ActivityTask(page, preview, 2));
        break;
      case 4:
        page.lookStore.themeValues[0] = 2;
        page.lookStore.themeValues[4] = 8;
        page.rebuildControls();
        page.buildPreview();
        break;
      case 5:
        page.lookStore.themeValues[4] = 8;
        page.rebuildControls();
        page.buildPreview();
        break;
      default:
        // Every key from `copyKeys(20)` returns to its default. Both flags are cleared and the
        // controls scroll back to the top.
        for (int key : ThemeConfig.copyKeys(20)) page.lookStore.themeValues[ThemeConfig.zeroBased(key)] = ThemeConfig.defaultValue(key);
        page.mini = false;
        page.leftEdge = false;
        page.rebuildControls();
        page.buildPreview();
        page.controlsScroll.scrollTo(0, 0);
        break;
    }
  }
}
