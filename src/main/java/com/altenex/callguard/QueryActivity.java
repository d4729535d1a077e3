/*
 * Shows a detail page for one phone number: the number and its type, a personal label, a switch
 * that excludes it from automatic lookups, an AI research prompt and extra search buttons. Each
 * button or toggle hands the number and the DialogStyler to a task or listener object that does
 * the work. Two static helpers build and start web searches, and NotificationLookupActivity uses
 * launchSearch, which also times the launch. The page closes at once if the number normalizes to
 * empty.
 */
package com.altenex.callguard;

import app.ui.BaseSecureActivity;
import app.ui.LookupTask;
import app.ui.ActionTask;
import app.ui.BrowserLaunchTask;
import app.ui.LabelSaveTask;
import app.ui.ExcludeToggleListener;
import app.ui.DialogStyler;
import app.ui.CallLookupSession;
import app.ui.ActivityTask;
import app.ui.AppUtils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputFilter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Collections;

public class QueryActivity extends BaseSecureActivity {
    public static final int DEFAULT_RESULT = 0;

    /**
     * Builds a Google search view intent with the number as the q parameter and hl set to ja;
     * appendQueryParameter encodes the value, so a leading + becomes %2B.
     */
    public static Intent buildSearchIntent(String phoneNumber) {
        Uri uri = Uri.parse("https://www.google.com/search").buildUpon()
                .appendQueryParameter("q", phoneNumber)
                .appendQueryParameter("hl", "ja")
                .build();
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    public static void launchSearch(Context context, Intent intent, String source) {
        // Only the startActivity call is timed; the elapsed milliseconds go to the event log, and
        // sources ending in _google also send them as google_ms through logExecutor.
        long start = SystemClock.elapsedRealtime();
        try {
            context.startActivity(intent);
            long dispatchMs = SystemClock.elapsedRealtime() - start;
            CallLookupSession.logEvent(context.getApplicationContext(),
                    "query source=" + source + " dispatch_ms=" + dispatchMs);
            if (source.endsWith("_google")) {
                Context logContext = context.getApplicationContext().getApplicationContext();
                CallLookupSession.logExecutor.execute(new ActionTask(logContext,
                        "google_ms", dispatchMs, 1));
            }
        } catch (RuntimeException error) {
            String errorName = error.getClass().getSimpleName();
            long dispatchMs = SystemClock.elapsedRealtime() - start;
            CallLookupSession.logEvent(context.getApplicationContext(),
                    "query source=" + source + " dispatch_failed="
                            + errorName + " dispatch_ms=" + dispatchMs);
            // After the failure is logged, the exception is rethrown so callers such as
            // NotificationLookupActivity can report the failed query and show their own message.
            throw error;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty normalized number closes the page before any view is built.
        String num = AppUtils.normalizePhoneNumber(getIntent().getStringExtra("number"));
        if (num.isEmpty()) {
            finish();
            return;
        }
        DialogStyler styler = new DialogStyler(this);
        LinearLayout root = styler.createPageLayout();
        setContentView(styler.wrapInScroll(root));
        styler.addHeader(root, this, AppUtils.localize(this, "查询详情"));

        LinearLayout summaryCard = styler.createPanel();
        TextView numberView = styler.createText(num, 27, styler.textColor, true);
        numberView.setTextIsSelectable(true);
        styler.addWithBottomMargin(summaryCard, numberView, 5);
        styler.addWithBottomMargin(summaryCard, styler.createText(
                AppUtils.localize(this, AppUtils.classifyPhoneNumber(num)), 14, styler.accentColor, true), 5);
        styler.addWithBottomMargin(summaryCard, styler.createText(
                AppUtils.localize(this, "号码类型不代表身份或风险"), 12,
                styler.secondaryTextColor, false), 12);
        // The Google button here and the AI button further down both use BrowserLaunchTask, told
        // apart by the last argument, 0 or 1.
        styler.addSideBySide(summaryCard,
                styler.createButton(AppUtils.localize(this, "Google 查询"), true,
                        new BrowserLaunchTask(this, num, styler, 0)),
                styler.createButton(AppUtils.localize(this, "复制号码"), false,
                        new ActivityTask(this, num, 12)));
        styler.addWithBottomMargin(root, summaryCard, 10);

        styler.addSectionTitle(root, AppUtils.localize(this, "个人备注"));
        LinearLayout labelCard = styler.createPanel();
        EditText labelInput = new EditText(this);
        labelInput.setSingleLine(true);
        // Compact screens get a short hint chosen by pickLocalized from three fixed strings; other
        // screens get the longer localized hint.
        labelInput.setHint(styler.isCompactScreen()
                ? pickLocalized("例：客户", "例：取引先", "e.g. Client")
                : AppUtils.localize(this,
                "个人备注（客户、营销等）"));
        // The field accepts at most 80 characters.
        labelInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        labelInput.setText(AppUtils.getLabel(this, num));
        styler.styleEditText(labelInput);
        styler.addWithBottomMargin(labelCard, labelInput, 8);
        styler.addWithBottomMargin(labelCard, styler.createButton(
                AppUtils.localize(this, "保存备注（留空删除）"), false,
                new LabelSaveTask(this, num, labelInput, styler)), 0);
        styler.addWithBottomMargin(root, labelCard, 10);

        LinearLayout excludeCard = styler.createPanel();
        Switch excludeSwitch = new Switch(this);
        styler.tintToggle(excludeSwitch);
        excludeSwitch.setText(AppUtils.localize(this, "此号码不自动查询"));
        excludeSwitch.setTextColor(styler.textColor);
        excludeSwitch.setMinimumHeight(styler.dp(50));
        // The switch starts on when the normalized number is in the excluded string set of
        // routingPrefs; a missing set counts as empty.
        excludeSwitch.setChecked(AppUtils.routingPrefs(this).getStringSet(
                "excluded", Collections.<String>emptySet())
                .contains(AppUtils.normalizePhoneNumber(num)));
        excludeSwitch.setOnCheckedChangeListener(
                new ExcludeToggleListener(this, num, styler));
        styler.addWithBottomMargin(excludeCard, excludeSwitch, 3);
        styler.addWithBottomMargin(excludeCard, styler.createText(AppUtils.localize(this,
                "仅影响自动查询，手动查询仍可使用。"), 12, styler.secondaryTextColor, false), 0);
        styler.addWithBottomMargin(root, excludeCard, 10);

        styler.addSectionTitle(root, AppUtils.localize(this, "AI 辅助查询"));
        LinearLayout aiCard = styler.createPanel();
        styler.addWithBottomMargin(aiCard, styler.createText(
                AppUtils.localize(this, "复制后请自行提交，不会自动发送。"),
                13, styler.secondaryTextColor, false), 10);
        styler.addWithBottomMargin(aiCard, styler.createButton(
                AppUtils.localize(this, "复制指令并打开 ChatGPT"), true,
                new BrowserLaunchTask(this, num, styler, 1)), 10);
        // The prompt text is selectable, so it can also be copied by hand.
        TextView promptView = styler.createText(AppUtils.buildResearchPrompt(this, num),
                13, styler.secondaryTextColor, false);
        promptView.setTextIsSelectable(true);
        styler.addWithBottomMargin(aiCard, promptView, 0);
        styler.addWithBottomMargin(root, aiCard, 10);

        styler.addSectionTitle(root, AppUtils.localize(this, "更多搜索"));
        // labels and searches are parallel arrays of four: index i pairs a button label with its
        // query, and LookupTask receives the index and the whole searches array.
        String[] labels = {"Yahoo! JAPAN", "電話帳ナビ", "JPNumber", AppUtils.localize(this, "骚扰投诉")};
        String[] searches = {num, num + " site:telnavi.jp", num + " site:jpnumber.com",
                num + " 迷惑電話 口コミ"};
        Button[] buttons = new Button[4];
        for (int index = 0; index < buttons.length; index++) {
            buttons[index] = styler.createButton(labels[index], false,
                    new LookupTask(this, index, searches, styler));
        }
        // The four buttons are laid out two per row.
        styler.addSideBySide(root, buttons[0], buttons[1]);
        styler.addSideBySide(root, buttons[2], buttons[3]);

        // Focusing the root layout in touch mode keeps the label field from taking the initial
        // focus when the page opens.
        root.setFocusableInTouchMode(true);
        root.requestFocus();
    }

}
