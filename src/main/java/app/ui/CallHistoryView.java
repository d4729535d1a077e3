/*
 * Shows stored call history as a searchable list, optionally grouped by number, with counts and a
 * clear button above it. The constructor builds the views, restores the grouping and filter from a
 * saved Bundle, then calls reload. reload reads the stored history into allItems and callCounts,
 * sorts it and calls applyFilter. applyFilter rebuilds visibleItems, which the adapter displays,
 * and updates the counts, the empty message and the clear button. saveState writes the same two
 * keys the constructor reads.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.altenex.callguard.HistoryActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CallHistoryView {
    public final BaseSecureActivity activity;
    public final DialogStyler ui;
    public final LinearLayout container;
    public final EditText searchField;
    public final TextView totalCountView;
    public final TextView uniqueCountView;
    public final Switch groupSwitch;
    public final Button clearButton;
    public final TextView emptyView;
    /**
     * The adapter shows visibleItems, which applyFilter rebuilds from allItems on every call;
     * allItems is refilled only by reload.
     */
    public final ArrayList<CallRecord> visibleItems = new ArrayList<CallRecord>();
    public final ArrayList<CallRecord> allItems = new ArrayList<CallRecord>();
    /**
     * Number of records per number across allItems; its size is the distinct-number total, and
     * when grouping it gives the count on each row.
     */
    public final HashMap<String,Integer> callCounts = new HashMap<String,Integer>();
    public final HistoryAdapter adapter;
    /**
     * While true, applyFilter keeps the clear button disabled even if records exist.
     */
    public boolean busy;
    /**
     * Builds a three-item menu for one record; the last item's label depends on the switch,
     * because with grouping on a row stands for all calls from that number and only the most
     * recent is deleted.
     */
    public static void showItemMenu(CallHistoryView historyView, CallRecord record) { AlertDialog.Builder builder = DialogStyler.createDialogBuilder(historyView.activity); DialogStyler ui = historyView.ui; String search = AppUtils.localize(ui.context, "Google 查询"); Context context = ui.context; builder.setItems(new String[]{search, AppUtils.localize(context, "复制号码"), AppUtils.localize(context, historyView.groupSwitch.isChecked() ? "删除最近一条记录" : "删除此条记录")}, new HistoryItemDialogListener(historyView, record, 0)).show(); }
    public CallHistoryView(BaseSecureActivity a, Bundle savedState) {
        this.activity = a;
        this.ui = new DialogStyler(a);
        // Hosted inside HistoryActivity, the view uses a plain vertical layout and gets no
        // heading; other hosts get a page layout.
        boolean embedded = a instanceof HistoryActivity;
        // Short screens (height under 480dp) or large font scales (over 1.25) skip the heading to
        // save vertical space.
        boolean landscape = a.getResources().getConfiguration().screenHeightDp < 480 || a.getResources().getConfiguration().fontScale > 1.25f;
        this.container = embedded ? ui.createVerticalLayout() : ui.createPageLayout();
        if (!embedded && !landscape) ui.addHeading(container, AppUtils.localize(a, "历史记录"));
        searchField = new EditText(a); searchField.setSingleLine(true); searchField.setHint(ui.isCompactScreen() ? a.pickLocalized("号码或备注", "番号・メモ", "Number or note") : AppUtils.localize(a, "搜索号码或备注")); ui.styleEditText(searchField); ui.addWithBottomMargin(container, searchField, 10);
        LinearLayout summary = ui.createVerticalLayout();
        int themeTextColor = ui.textColor;

        this.totalCountView = ui.createText("", 23f, themeTextColor, true);
        uniqueCountView = ui.createText("", 23f, themeTextColor, true);

        ui.addSideBySide(summary, ui.createInfoRow(AppUtils.localize(a, "保存的来电"), totalCountView), ui.createInfoRow(AppUtils.localize(a, "不同号码"), uniqueCountView));
        LinearLayout controls = ui.createHorizontalLayout();
        groupSwitch = new Switch(a); ui.tintToggle(groupSwitch);
        groupSwitch.setText(AppUtils.localize(a, "合并相同号码"));
        groupSwitch.setTextColor(themeTextColor);
        // Grouping defaults to on when there is no saved state or the saved Bundle lacks
        // "grouped".
        groupSwitch.setChecked(savedState == null || savedState.getBoolean("grouped", true));

        groupSwitch.setMinHeight(dp(50));
        DialogStyler.addWeightedView(controls, groupSwitch);
        clearButton = ui.createDangerButton(AppUtils.localize(a, "清除"), new ClearHistoryTask(this, 0));
        controls.addView(clearButton, new LinearLayout.LayoutParams(-2, -2));
        ui.addWithBottomMargin(summary, controls, 8);
        int secondaryTextColor = ui.secondaryTextColor;
        emptyView = ui.createText(AppUtils.localize(a, "没有符合条件的记录"), 15f, secondaryTextColor, false);

        emptyView.setGravity(Gravity.CENTER);
        ui.addWithBottomMargin(summary, emptyView, 8); emptyView.setVisibility(View.GONE);
        // The summary block is a non-selectable list header, so it scrolls with the rows; zero
        // height plus weight 1 lets the list fill the space under the search field.
        ListView list = new ListView(a); list.setDivider(null); list.setDividerHeight(0); list.setSelector(new ColorDrawable(0)); list.setClipToPadding(false); list.setItemsCanFocus(true); list.setPadding(0, 0, 0, dp(8)); list.addHeaderView(summary, null, false); adapter = new HistoryAdapter(this); list.setAdapter(adapter); container.addView(list, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        groupSwitch.setOnCheckedChangeListener(new ToggleListener(this, 1));
        searchField.addTextChangedListener(new SearchTextWatcher(this));
        // The restored filter is set after the text watcher is attached; reload runs whether or
        // not a saved state exists.
        if (savedState != null) searchField.setText(savedState.getString("filter", "")); reload();
        // Requesting focus on the container keeps it away from the search field when the view
        // first appears.
        container.setFocusableInTouchMode(true); container.requestFocus();
    }
    public final int dp(int v) { return ui.dp(v); }
    /**
     * Labels are cached per number, so getLabel runs once for each distinct number; entries that
     * are not JSON objects are skipped and counted nowhere.
     */
    public final void reload() { BaseSecureActivity a = activity; JSONArray arr = AppUtils.getRecentHistory(a); allItems.clear(); callCounts.clear(); HashMap<String,String> labelByNumber = new HashMap<String, String>(); for(int i = 0; i < arr.length(); i++) { JSONObject o = arr.optJSONObject(i); if(o == null) continue; String n = o.optString("number"); long t = o.optLong("time"); String lbl = labelByNumber.get(n); if(lbl == null) { lbl = AppUtils.getLabel(a, n); labelByNumber.put(n, lbl); } allItems.add(new CallRecord(n, lbl, AppUtils.localize(ui.context, AppUtils.classifyPhoneNumber(n)), t, 0)); callCounts.put(n, callCounts.getOrDefault(n, 0) + 1); }

        // Sorting happens before filtering, so in grouped mode the row kept for each number is the
        // one that comes first in this order.
        allItems.sort(new DescendingTimeComparator());
        applyFilter(); }
    public final void applyFilter() {
        if(adapter == null) return;
            String query = searchField.getText().toString();
            boolean grouped = groupSwitch.isChecked();
            HashSet<String> seen = new HashSet<String>();
            visibleItems.clear();
            ArrayList<CallRecord> source = allItems;

            // Both totals describe all loaded records, not the filtered rows.
            totalCountView.setText(String.valueOf(source.size()));
            uniqueCountView.setText(String.valueOf(callCounts.size()));

            for(CallRecord h : source) {
                String number = h.number;
                String text = AppUtils.normalizeText(query);
                // An empty normalized query lets every record through; otherwise a record passes
                // if its normalized number or label contains the query.
                if(!text.isEmpty() && !AppUtils.normalizeText(number).contains(text) && !AppUtils.normalizeText(h.notes).contains(text)) {
                    // Also try the query as a dialable number, turning 00/+81 prefixes into the domestic form.
                    String raw = query;
                    String comp = "";
                    // Queries longer than 128 characters skip the number fallback, leaving comp
                    // empty so the record is dropped.
                    if(raw != null && raw.length() <= 128) {
                        String s = AppUtils.normalizeText(raw);
                        if(s.startsWith("tel:")) s = s.substring(4);
                        s = s.replaceAll("[\\s\\p{Zs}().\\-\u2010\u2011\u2012\u2013\u2014\u2212]", "");
                        // Only an optional plus followed by 1 to 15 digits counts as a number; for
                        // example "+81 90-1234-5678" loses its spaces and dashes to become
                        // "+819012345678".
                        if(s.matches("\\+?[0-9]{1,15}")) {
                            // A leading 00 becomes a plus, so "0081901234" is then handled like
                            // "+81901234".
                            if(s.startsWith("00") && s.length() > 2) s = "+" + s.substring(2);
                            if(s.startsWith("+81")) {
                                String tail = s.substring(3);
                                // The +81 example gives tail "9012345678", which gets a leading
                                // zero and becomes "09012345678"; a bare "+81" leaves comp empty,
                                // and any other country code is searched as written.
                                if(!tail.isEmpty()) { if(!tail.startsWith("0")) tail = "0" + tail; comp = tail; }
                            } else comp = s;
                        }
                    }
                    // A record is dropped when no usable number came out of the query or its
                    // number does not contain that number.
                    if(comp.isEmpty() || !AppUtils.normalizeText(number).contains(comp)) continue;
                }
                // With grouping on, only the first record of each number is added and it carries
                // that number's total count; ungrouped rows carry 0.
                if(!grouped || seen.add(h.number)) visibleItems.add(new CallRecord(h.number, h.notes, h.label, h.time, grouped ? callCounts.get(h.number) : 0));
            }
            // With no records at all an introductory message is shown; otherwise a "no matching
            // records" message appears when the filter leaves nothing.
            adapter.notifyDataSetChanged(); String emptyText = source.isEmpty() ? (((activity.pickLocalized("暂无来电记录\n开启历史记录后，符合条件的陌生来电会显示在这里。", "履歴はありません。保存を有効にすると対象の着信が表示されます。", "No calls yet. Enable history to see eligible unknown calls here.")))) : AppUtils.localize(ui.context, "没有符合条件的记录"); emptyView.setText(emptyText); emptyView.setVisibility(visibleItems.isEmpty() ? View.VISIBLE : View.GONE); boolean ce = !busy && !source.isEmpty(); clearButton.setEnabled(ce);
        }

    /**
     * Stores the grouping state and raw filter text under "grouped" and "filter", the keys the
     * constructor reads back.
     */
    public final Bundle saveState() { Bundle b = new Bundle(); b.putBoolean("grouped", groupSwitch.isChecked()); b.putString("filter", searchField.getText().toString()); return b; } }
