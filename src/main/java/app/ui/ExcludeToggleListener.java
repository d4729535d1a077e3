/*
 * Writes each toggle change to the exclusion list for one number. When the write fails, it resets
 * the switch to unchecked, disables it and shows a long toast.
 */
package app.ui;

import android.widget.CompoundButton;
import android.widget.Toast;

import com.altenex.callguard.QueryActivity;

// 排除号码开关（写入失败则回滚）
public final class ExcludeToggleListener implements CompoundButton.OnCheckedChangeListener {

    public final QueryActivity activity;
    public final String number;
    public final DialogStyler ui;

    public ExcludeToggleListener(QueryActivity activity, String number, DialogStyler ui) {
        this.activity = activity;
        this.number = number;
        this.ui = ui;
    }

    @Override
    public void onCheckedChanged(CompoundButton toggle, boolean checked) {
        if (!AppUtils.setExcluded(activity, number, checked)) {
            // 写入失败（列表已满）→ 回滚：摘监听器 + 取消勾选 + 禁用
            toggle.setOnCheckedChangeListener(null);
            // The listener was removed just above, so this reset does not call back into
            // setExcluded with false.
            toggle.setChecked(false);
            toggle.setEnabled(false);
            Toast.makeText(activity, AppUtils.localize(ui.context, "排除列表已满（200条）"), Toast.LENGTH_LONG).show();
        }
    }
}
