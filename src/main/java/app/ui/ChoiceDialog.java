/*
 * Shows a single-choice dialog for one theme setting when run. A tap is handled by a
 * ChoiceClickListener in mode 0, which writes values[tapped row] into the theme slot given by
 * selectedIndex.
 */
package app.ui;

import com.altenex.callguard.AppearanceActivity;

public final class ChoiceDialog implements Runnable {
    public final AppearanceActivity activity;
    public final String titleKey;
    public final String[] items;
    public final int checkedItem, selectedIndex;
    public final int[] values;

    public ChoiceDialog(AppearanceActivity activity, String titleKey, String[] items, int checkedItem, int selectedIndex, int[] values) {
        this.activity = activity; this.titleKey = titleKey; this.items = items; this.checkedItem = checkedItem; this.selectedIndex = selectedIndex; this.values = values;
    }
    @Override
    public void run() {
    // items and values are paired by index, because the listener looks up values[w] for the tapped
    // row w. checkedItem preselects a row. The negative button has no listener, so it only closes
    // the dialog.
    DialogStyler.createDialogBuilder(this.activity).setTitle(this.activity.localize(this.titleKey)).setSingleChoiceItems(this.items, this.checkedItem, new ChoiceClickListener(this.activity, this.selectedIndex, this.values)).setNegativeButton(AppUtils.localize(this.activity, "取消"), null).show();
        
    }
}
