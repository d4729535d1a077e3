/*
 * A long press on a history row opens the same item menu as the more button. Returning true
 * consumes the event, so no click follows.
 */
package app.ui;

import android.view.View;

public final class RowLongClickListener implements View.OnLongClickListener {
    public final ItemViewHolder holder; public final CallRecord entry;
    public RowLongClickListener(ItemViewHolder holder, CallRecord entry) {this.holder = holder; this.entry = entry;}
    @Override
    public boolean onLongClick(View v) { CallHistoryView.showItemMenu(holder.owner, entry); return true; }
}
