/*
 * Adapts owner.visibleItems to a list, reusing cells through an ItemViewHolder stored as the view
 * tag. Each bind fills the holder from the CallRecord and shows a date header only where the day
 * changes. It also attaches new click and long-click listeners bound to that record.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.altenex.callguard.R;

import java.text.DateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public final class HistoryAdapter extends BaseAdapter {
    public final CallHistoryView owner;
    public HistoryAdapter(CallHistoryView owner) {this.owner = owner;}
    @Override public int getCount() {return owner.visibleItems.size();}
    @Override public Object getItem(int position) {return owner.visibleItems.get(position);}
    /**
     * Ids are positions, so an id changes whenever filtering changes the list.
     */
    @Override public long getItemId(int position) {return position;}
    @Override public View getView(int position, View convertView, ViewGroup parent) {
        // New cells are built once and tagged with their holder. Recycled cells reuse that tag, so
        // any convertView passed in must come from this adapter.
        CallHistoryView p = owner; ItemViewHolder holder; if (convertView == null) { convertView = p.ui.createVerticalLayout(); convertView.setPadding(0, 0, 0, p.dp(8)); holder = new ItemViewHolder(p); p.ui.addWithBottomMargin((LinearLayout) convertView, holder.titleView, 0); p.ui.addWithBottomMargin((LinearLayout) convertView, holder.row, 0); convertView.setTag(holder); } else holder = (ItemViewHolder) convertView.getTag(); CallRecord entry = p.visibleItems.get(position);
        // Show the date header only on the first entry of each day
        boolean first = position == 0 || !Instant.ofEpochMilli(entry.time).atZone(ZoneId.systemDefault()).toLocalDate().equals(Instant.ofEpochMilli(p.visibleItems.get(position - 1).time).atZone(ZoneId.systemDefault()).toLocalDate());
        ZoneId zone = ZoneId.systemDefault(); LocalDate day = Instant.ofEpochMilli(entry.time).atZone(zone).toLocalDate(); LocalDate today = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(zone).toLocalDate();
        // Today and yesterday get localized words; older dates use the locale's medium date
        // format.
        String title; if (day.equals(today)) title = AppUtils.localize(p.ui.context, "今天"); else if (day.equals(today.minusDays(1L))) title = AppUtils.localize(p.ui.context, "昨天"); else title = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(entry.time));
        // Every text, visibility and listener is set on each bind, so recycled cells carry nothing
        // over. The number is masked for display, and the type line shows the count only when it
        // is above zero. The note is hidden when it is empty or when the hide_notes setting is on.
        holder.titleView.setText(title); holder.titleView.setVisibility(first ? View.VISIBLE : View.GONE); holder.numberView.setText(p.activity.maskValue(entry.number)); holder.typeView.setText(entry.count > 0 ? p.activity.getString(R.string.format_type_count, entry.label, AppUtils.localize(p.ui.context, "来电次数"), entry.count) : entry.label); holder.noteView.setText(entry.notes); holder.noteView.setVisibility(!entry.notes.isEmpty() && !p.activity.getSharedPreferences("settings", BaseSecureActivity.MODE_PRIVATE).getBoolean("hide_notes", false) ? View.VISIBLE : View.GONE); holder.timeView.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(entry.time))); holder.row.setOnClickListener(new RowClickListener(holder, entry, 0)); holder.row.setOnLongClickListener(new RowLongClickListener(holder, entry)); holder.moreButton.setOnClickListener(new RowClickListener(holder, entry, 1)); return convertView; }
}
