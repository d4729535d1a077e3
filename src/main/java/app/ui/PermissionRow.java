/*
 * Holds the views of one row built by PermissionSection.addRow together with its permission bit,
 * which refresh tests against the section's granted mask to set the row's text, colors and
 * visibility.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

// 权限行运行时状态（容器/文本/按钮/权限位）
public final class PermissionRow {
    public final int permissionBit;
    public final LinearLayout container;
    public final TextView status;
    public final Button action;
    public final View divider;

    public PermissionRow(int permissionBit, LinearLayout container, TextView status, Button action, View divider) {
        this.permissionBit = permissionBit;
        this.container = container;
        this.status = status;
        this.action = action;
        this.divider = divider;
    }

}
