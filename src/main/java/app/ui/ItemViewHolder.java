/*
 * Builds and holds the views of one history cell: a date title above a card row with number, type,
 * more button, note and time. All texts start empty; HistoryAdapter fills them and sets the click
 * listeners on each bind.
 */
package app.ui;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The title is an accessibility heading, so screen readers can jump between dates. The row gets a
 * ripple background built from the card and stroke colors.
 */
public final class ItemViewHolder { public final CallHistoryView owner; public final TextView titleView, numberView, typeView, noteView, timeView; public final Button moreButton; public final LinearLayout row; public ItemViewHolder(CallHistoryView owner) { this.owner = owner; DialogStyler p = owner.ui; titleView = p.createText("", 13, p.secondaryTextColor, true); titleView.setAccessibilityHeading(true); titleView.setPadding(owner.dp(4), owner.dp(8), 0, owner.dp(6)); row = p.createPanel(); row.setBackground(p.createRipple(p.cardColor, 18, p.strokeColor)); LinearLayout main = p.createHorizontalLayout(); LinearLayout text = p.createVerticalLayout();
        // The more button starts with a NoOpRunnable because HistoryAdapter replaces its click
        // listener. Both minimum widths are set to 48dp, since TextView and View track them
        // separately.
        numberView = p.createText("", 19, p.textColor, true); typeView = p.createText("", 13, p.accentColor, false); p.addWithBottomMargin(text, numberView, 3); p.addWithBottomMargin(text, typeView, 0); DialogStyler.addWeightedView(main, text); moreButton = p.createButton("⋯", false, new NoOpRunnable()); moreButton.setContentDescription(AppUtils.localize(p.context, "更多操作")); moreButton.setMinWidth(owner.dp(48)); moreButton.setMinimumWidth(owner.dp(48)); main.addView(moreButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)); p.addWithBottomMargin(row, main, 6); noteView = p.createText("", 15, p.textColor, false); p.addWithBottomMargin(row, noteView, 5); timeView = p.createText("", 12, p.secondaryTextColor, false); p.addWithBottomMargin(row, timeView, 0); }
}
