/*
 * Shows a history page: a styled layout with a header, and a CallHistoryView that is reloaded on
 * every resume and whose saved state is merged into the activity's state bundle.
 */
package com.altenex.callguard;

import app.ui.BaseSecureActivity;
import app.ui.CallHistoryView;
import app.ui.DialogStyler;
import app.ui.AppUtils;

import android.os.Bundle;
import android.widget.LinearLayout;

public final class HistoryActivity extends BaseSecureActivity {
    public CallHistoryView history;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DialogStyler styler = new DialogStyler(this);
        LinearLayout content = styler.createPageLayout();
        styler.addHeader(content, this, AppUtils.localize(this, "历史记录"));
        history = new CallHistoryView(this, savedInstanceState);
        // Height 0 with weight 1 makes the history view take all the vertical space left under the
        // header.
        content.addView(history.container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1));
        setContentView(content);
    }

    @Override
    public final void onResume() {
        super.onResume();
        history.reload();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        outState.putAll(history.saveState());
        super.onSaveInstanceState(outState);
    }
}
