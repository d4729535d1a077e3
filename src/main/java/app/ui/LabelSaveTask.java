/*
 * Saves the note typed for a number into the labels preferences, keyed by the normalized number,
 * then confirms with a toast. The text is read when the task runs, not when it is built.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Toast;

import com.altenex.callguard.QueryActivity;

// 保存号码备注
public final class LabelSaveTask implements Runnable {

    public final QueryActivity activity;
    public final String number;
    public final EditText input;
    public final DialogStyler ui;

    public LabelSaveTask(QueryActivity queryActivity, String number, EditText editText, DialogStyler ui) {
        this.activity = queryActivity;
        this.number = number;
        this.input = editText;
        this.ui = ui;
    }

    @Override
    public void run() {
        String editString = input.getText().toString();
        // Locks on AppUtils.class so this write is serialized with any other code holding the same
        // lock.
        synchronized (AppUtils.class) {
            String normalized = AppUtils.normalizePhoneNumber(number);
            // If normalization yields an empty string nothing is written, yet the saved toast
            // still shows.
            if (!normalized.isEmpty()) {
                SharedPreferences.Editor editor = activity.getSharedPreferences("labels", Context.MODE_PRIVATE).edit();
                // Blank or whitespace-only input deletes the label; otherwise the trimmed text is
                // stored, e.g. "  hi " becomes "hi".
                if (editString.trim().isEmpty()) {
                    editor.remove(normalized);
                } else {
                    editor.putString(normalized, editString.trim());
                }
                editor.apply();
            }
        }
        Toast.makeText(activity, AppUtils.localize(ui.context, "已保存"), Toast.LENGTH_SHORT).show();
    }
}
