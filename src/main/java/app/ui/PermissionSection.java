/*
 * Builds and refreshes the system-permission panel: a clickable header with a count and an arrow,
 * a list of permission rows, and a list of extra content. Callers add rows with addRow, set
 * grantedMask and expanded, then call refresh to redraw. refresh reads only those two fields and
 * the row list. Only the four low bits of grantedMask are counted, so rows are expected to use
 * bits within 0xf.
 */
package app.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

// 系统权限区块：标题头 + 权限行列表 + 展开后显示的更多内容
public final class PermissionSection {
    public final DialogStyler ui;
    public final LinearLayout root;
    public final LinearLayout headerRow;
    public final TextView countText;
    public final TextView arrow;
    public final LinearLayout permissionList;
    public final LinearLayout moreList;
    /**
     * Rows in insertion order; refresh walks every one of them.
     */
    public final ArrayList<PermissionRow> rows = new ArrayList<>();
    /**
     * -1 means the grant state is not known yet; refresh clamps it to 0, so every row then shows
     * as not granted.
     */
    public int grantedMask = -1;
    /**
     * When false, granted rows are hidden and only rows still needing permission are shown.
     */
    public boolean expanded;

    public PermissionSection(DialogStyler ui) {
        this.ui = ui;
        root = ui.createPanel();
        root.setPadding(ui.dp(12), ui.dp(4), ui.dp(12), ui.dp(4));

        headerRow = ui.createHorizontalLayout();
        headerRow.setMinimumHeight(ui.dp(52));
        headerRow.setPadding(ui.dp(2), ui.dp(4), ui.dp(2), ui.dp(4));
        headerRow.setBackground(ui.createRipple(ui.cardColor, 12, 0));
        headerRow.setFocusable(true);
        headerRow.setClickable(true);
        DialogStyler.addWeightedView(headerRow, ui.createText(AppUtils.localize(ui.context, "系统权限"), 16, ui.textColor, true));

        countText = ui.createText("", 14, ui.secondaryTextColor, true);
        headerRow.addView(countText, new LinearLayout.LayoutParams(-2, -2));

        arrow = ui.createText("▾", 17, ui.secondaryTextColor, false);
        arrow.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams arrowLp = new LinearLayout.LayoutParams(ui.dp(24), -2);
        arrowLp.setMarginStart(ui.dp(4));
        headerRow.addView(arrow, arrowLp);
        headerRow.setOnClickListener(new LockPromptClickListener(this, 3));
        ui.addWithBottomMargin(root, headerRow, 0);

        permissionList = ui.createVerticalLayout();
        ui.addWithBottomMargin(root, permissionList, 0);

        moreList = ui.createVerticalLayout();
        ui.addWithBottomMargin(root, moreList, 0);
    }

    public void addRow(int permissionBit, String title, Runnable action) {
        Context ctx = ui.context;
        LinearLayout row = ui.createHorizontalLayout();
        row.setPadding(ui.dp(2), ui.dp(5), ui.dp(2), ui.dp(5));
        row.setMinimumHeight(ui.dp(48));

        LinearLayout text = ui.createVerticalLayout();
        TextView name = ui.createText(AppUtils.localize(ctx, title), 14, ui.textColor, true);
        ui.addWithBottomMargin(text, name, 2);
        TextView status = ui.createText("", 12, ui.secondaryTextColor, false);
        ui.addWithBottomMargin(text, status, 0);
        DialogStyler.addWeightedView(row, text);

        Button button = ui.createButton(AppUtils.localize(ctx, "去开启"), false, action);
        row.addView(button, new LinearLayout.LayoutParams(-2, -2));

        // Each row gets its own divider, placed above it in permissionList; refresh shows or hides
        // the two together.
        View divider = new View(ctx);
        divider.setBackgroundColor(ui.strokeColor);
        permissionList.addView(divider, new LinearLayout.LayoutParams(-1, ui.dp(1)));

        ui.addWithBottomMargin(permissionList, row, 0);
        rows.add(new PermissionRow(permissionBit, row, status, button, divider));
    }

    public void refresh() {
        // Only a mask with all four low bits set counts as complete, e.g. 0xf shows a check mark,
        // while 0b0101 has two bits set and shows 2/4.
        boolean complete = grantedMask == 0xf;
        countText.setText(complete ? "✓" : Integer.bitCount(Math.max(grantedMask, 0) & 0xf) + "/4");
        countText.setTextColor(complete ? ui.highlightColor : ui.trackColor);
        arrow.setText(expanded ? "▴" : "▾");
        headerRow.setContentDescription(AppUtils.localize(ui.context, "系统权限") + " · " + AppUtils.localize(ui.context, complete ? "全部已授权" : "部分未授权") + " · " + AppUtils.localize(ui.context, expanded ? "收起权限详情" : "查看全部权限"));

        boolean anyVisible = false;
        for (PermissionRow r : rows) {
            // A row counts as granted when its bit is set in the clamped mask; it stays visible
            // when expanded or not granted, and only ungranted rows show their action button.
            boolean granted = (Math.max(grantedMask, 0) & r.permissionBit) != 0;
            boolean rowVisible = expanded || !granted;
            r.status.setText(AppUtils.localize(ui.context, granted ? "已授权" : "未授权"));
            r.status.setTextColor(granted ? ui.highlightColor : ui.trackColor);
            r.action.setVisibility(granted ? View.GONE : View.VISIBLE);
            r.container.setVisibility(rowVisible ? View.VISIBLE : View.GONE);
            r.divider.setVisibility(rowVisible ? View.VISIBLE : View.GONE);
            if (rowVisible) {
                anyVisible = true;
            }
        }
        // The whole list is hidden when no row is visible, e.g. when every row is granted and the
        // section is collapsed.
        permissionList.setVisibility(anyVisible ? View.VISIBLE : View.GONE);
        // Extra content appears only when the section is expanded and the list has children.
        moreList.setVisibility(expanded && moreList.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

}
