/*
 * Handles clicks in two dialogs for one call-history record. In mode 0 (the item menu), row 0
 * launches a search for the number, row 1 copies it, and any other row opens a delete
 * confirmation. That confirmation's positive button is another instance of this class in mode 1.
 * Any non-zero mode removes the record from stored history, then reloads the view and shows a
 * toast.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.Toast;

import com.altenex.callguard.QueryActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HistoryItemDialogListener implements DialogInterface.OnClickListener {
    public final int mode; public final CallHistoryView owner; public final CallRecord entry;
    public HistoryItemDialogListener(CallHistoryView owner, CallRecord entry, int mode) {
        this.owner = owner; this.entry = entry; this.mode = mode;
    }
    @Override
    public void onClick(DialogInterface d, int which) {
    switch (this.mode) {
    case 0: DialogStyler ui = owner.ui; BaseSecureActivity activity = owner.activity; String number = entry.number;
        // A RuntimeException from launching the search, such as no activity being able to handle
        // the intent, becomes a short toast instead of a crash.
        if (which == 0) try {QueryActivity.launchSearch(activity, AppUtils.buildSearchIntentWithFallback(activity, number), "history_google");} catch (RuntimeException ex) {
        Toast.makeText(activity, AppUtils.localize(ui.context, "未找到浏览器"), Toast.LENGTH_SHORT).show();
        } else if (which == 1) activity.copyText("Phone number", number);
        else DialogStyler.createDialogBuilder(activity).setMessage(AppUtils.localize(ui.context, "确认删除此条记录？")).setNegativeButton(AppUtils.localize(ui.context, "取消"), null).setPositiveButton(AppUtils.localize(ui.context, "删除"), new HistoryItemDialogListener(owner, entry, 1)).show();
        break;
    
    default: long time = entry.time;
        // Locking on AppUtils.class serializes this load, filter and save with other writers that
        // take the same lock, such as the array clear in BackgroundTask.
        synchronized (AppUtils.class) {
            JSONArray records = AppUtils.readLocalArray(owner.activity, "history");
            JSONArray kept = new JSONArray();
            // Drop only the first record matching both number and time
            boolean removed = false;
            for (int k = 0; k < records.length(); k++) {
                JSONObject item = records.optJSONObject(k);
                // Elements that are not JSON objects read as null and are left out of the
                // rewritten array.
                if (item != null) {
                    // When records share the same number and time, later copies are kept. For
                    // example, [A@5, A@5, B@7] becomes [A@5, B@7].
                    if (!removed && entry.number.equals(item.optString("number")) && time == item.optLong("time")) removed = true;
                    else kept.put(item);
                }
            }
            AppUtils.saveJsonArray(owner.activity, "history", kept);
        }
        // The reload and toast happen after the lock is released.
        owner.reload();
        Toast.makeText(owner.activity, AppUtils.localize(owner.ui.context, "已清除"), Toast.LENGTH_SHORT).show();
        }
        
    }
}
