/*
 * Deferred lookup step shared by two activities, with the mode fixed by the constructor used. The
 * notification constructor sets mode 0 and asks NotificationLookupActivity for the next lookup
 * attempt. The query constructor sets mode 1 and opens a browser search for one entry of a string
 * array. Payload, extra and index are reused fields whose types depend on mode, so run casts them
 * back according to mode.
 */
package app.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.altenex.callguard.NotificationLookupActivity;
import com.altenex.callguard.QueryActivity;

import java.io.Serializable;

// 延迟查询任务（QueryActivity / NotificationLookupActivity 共用）
public final class LookupTask implements Runnable {

    public final int mode;
    public final Activity activity;
    public final Serializable payload;
    public final Object extra;
    public final int index;
    /**
     * Precondition: index must be a valid position in urls, since run reads urls[index].
     */
    public LookupTask(QueryActivity activity, int index, String[] urls, DialogStyler ui) {
        this.mode = 1;
        this.activity = activity;
        this.index = index;
        this.payload = urls;
        this.extra = ui;
    }
    public LookupTask(NotificationLookupActivity activity, String phoneNumber, String displayName, int attempt) {
        this.mode = 0;
        this.activity = activity;
        this.payload = phoneNumber;
        this.extra = displayName;
        this.index = attempt;
    }

    @Override
    public void run() {
		switch (mode) {
            case 0:
                // The stored attempt number is advanced by one before the call, e.g. a task built
                // with attempt 1 calls attemptLookup(2, ...).
                int attempt = index + 1;
                ((NotificationLookupActivity) activity).attemptLookup(attempt, (String) payload, (String) extra);
                break;
            case 1:
                // index 为 0 时用 Yahoo 搜索，否则交给 buildSearchIntent 生成
                int i = index;
                QueryActivity queryActivity = (QueryActivity) activity;
                DialogStyler ui = (DialogStyler) extra;
                String[] urls = (String[]) payload;

                final Intent intent;
                if (i == 0) {
                    // The Uri builder encodes urls[0] as the p query parameter, so spaces and
                    // symbols in the text are escaped.
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://search.yahoo.co.jp/search").buildUpon().appendQueryParameter("p", urls[i]).build());
                } else {
                    intent = QueryActivity.buildSearchIntent(urls[i]);
                }
                try {
                    queryActivity.startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                    Toast.makeText(queryActivity, AppUtils.localize(ui.context, "未找到浏览器"), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
