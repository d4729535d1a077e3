/*
 * Dispatches clicks for history rows and styled buttons. Modes 0 and 1 expect an ItemViewHolder
 * holder and a CallRecord payload; any other mode expects a DialogStyler holder and a Runnable
 * payload.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.altenex.callguard.QueryActivity;

public final class RowClickListener implements View.OnClickListener {
    // Tagged union: mode 0 = open QueryActivity for the bound entry, 1 = show item menu,
    // 2 = haptic feedback, then run the given action.
    public final int mode;
    public final Object holder;
    public final Object payload;

    public RowClickListener(Object holder, Object payload, int mode) { this.mode = mode; this.holder = holder; this.payload = payload; }

    @Override
    public void onClick(View v) {
        switch (mode) {
        case 0:
        CallHistoryView historyView = ((ItemViewHolder) holder).owner;
        // The "number" extra carries the raw number, not the masked text shown in the row.
        historyView.activity.startActivity(new Intent(historyView.activity, QueryActivity.class).putExtra("number", ((CallRecord) payload).number));
        break;
        case 1:
        CallHistoryView.showItemMenu(((ItemViewHolder) holder).owner, (CallRecord) payload);
        break;
        default:
        // Haptic feedback is given before the action runs, so it fires even if the action throws.
        DialogStyler styler = (DialogStyler) holder;
        styler.theme.performHaptic(v);
        ((Runnable) payload).run();
        }
    }
}
