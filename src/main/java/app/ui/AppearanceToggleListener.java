/*
 * Writes a switch state into one of two AppearanceActivity flags, mini when isPrimary and
 * leftEdge otherwise, then rebuilds the preview.
 */
package app.ui;

import android.widget.CompoundButton;

import com.altenex.callguard.AppearanceActivity;

public final class AppearanceToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final AppearanceActivity activity; public final boolean isPrimary;
    public AppearanceToggleListener(AppearanceActivity activity, boolean isPrimary) {this.activity = activity; this.isPrimary = isPrimary;}
    @Override
    public void onCheckedChanged(CompoundButton b, boolean checked) {
        if (this.isPrimary) this.activity.mini = checked;
        else this.activity.leftEdge = checked;
        // Runs on every change, including programmatic setChecked calls, because this callback
        // does not tell them apart.
        this.activity.buildPreview();
        
    }
}
