/*
 * Static helpers over the SharedPreferences files "labels", "settings", "routing" and "local".
 * They read settings with range-checked fallbacks, keep bounded JSON lists for history, logs and
 * timing samples, turn Japanese phone numbers into the keys used for labels, build a JSON backup,
 * and judge from usage events whether the home screen is in front. Every method that reads or
 * rewrites a stored list is static synchronized, and exportBackup locks the same class monitor, so
 * these updates and an export run one at a time. normalizePhoneNumber returns an empty string for
 * an invalid number, and callers treat that as rejection.
 */
package app.ui;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import com.altenex.callguard.QueryActivity;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AppUtils {
    /**
     * Parallel to booleanDefaults: index i of one array pairs with index i of the other, so both
     * arrays must keep the same order and length (seven).
     */
    public static final String[] settingKeys = {"enabled", "history", "overlay_enabled", "ai_enabled", "overlay_label", "notification_details", "left"};
    public static final boolean[] booleanDefaults = {true, true, true, true, true, false, false};
    /**
     * Parallel to numericDefaults in the same way; for example, "retention_days" falls back to 30.
     */
    public static final String[] numericSettingKeys = {"retention_days", "overlay_width", "overlay_alpha", "timeout_seconds"};
    public static final int[] numericDefaults = {30, 64, 94, 60};
    static final int MAX_HISTORY_ENTRIES = 200;
    static final int MAX_NOTE_ENTRIES = 10_000;
    static final int MAX_NOTE_LENGTH = 80;
    static final int MAX_PHONE_LENGTH = 128;
    /**
     * 2 << 20 is 2,097,152 bytes (2 MiB). It caps the plain JSON export, and decryptBackup allows
     * 48 bytes beyond it.
     */
    static final int MAX_BACKUP_BYTES = 2 << 20;
    static final int LOCK_1_MIN = 1;
    static final int LOCK_2_MIN = 2;
    static final int LOCK_3_MIN = 3;
    static final int LOCK_5_MIN = 5;
    static final int COMPATIBILITY_LIGHT = 0;
    static final int COMPATIBILITY_ENHANCED = 1;
    static final int COMPATIBILITY_MAXIMUM = 2;

    /**
     * Locks the class monitor, which the static synchronized methods also use, so the nested
     * getRecentHistory call re-enters it. Any bad note aborts the whole export rather than
     * skipping that note.
     */
    public static byte[] exportBackup(final Context activity) throws IOException, JSONException {
        synchronized (AppUtils.class) {
            final var root = new JSONObject();
            final var notes = new JSONObject();
            final var notesByPhone = activity.getSharedPreferences("labels", 0).getAll();
            if (notesByPhone.size() > MAX_NOTE_ENTRIES) throw new IOException("note limit");
            for (final var item : notesByPhone.entrySet()) {
                final var note = item.getValue() instanceof String value ? value : null;
                // A note key must already be in normalized form and non-empty, and its value must
                // be a String of at most 80 chars. For example, a key stored as "+81 90..." fails
                // because normalizing changes it.
                if (!item.getKey().equals(normalizePhoneNumber(item.getKey())) || item.getKey().isEmpty() || note == null || note.length() > MAX_NOTE_LENGTH) {
                    throw new IOException("invalid note");
                }
                notes.put(item.getKey(), note);
            }
            final var settings = new JSONObject();
            final var configuration = activity.getSharedPreferences("settings", 0);
            for (var index = 0; index < settingKeys.length; index++) {
                // Each boolean is written even when unset, using its default, so a backup always
                // holds every key.
                settings.put(settingKeys[index], configuration.getBoolean(settingKeys[index], booleanDefaults[index]));
            }
            // Rule values are exported only when stored, so rules left at their defaults stay
            // absent from the backup.
            for (final var ruleIndex : BitUtils.copyKeys(20)) {
                if (configuration.contains(BitUtils.keyName(ruleIndex))) {
                    settings.put(BitUtils.keyName(ruleIndex), configuration.getInt(BitUtils.keyName(ruleIndex), BitUtils.defaultValue(ruleIndex)));
                }
            }
            for (var index = 0; index < numericSettingKeys.length; index++) {
                settings.put(numericSettingKeys[index], configuration.getInt(numericSettingKeys[index], numericDefaults[index]));
            }
            settings.put("language", configuration.getString("language", "system"));
            root.put("format", "CallGuardLite").put("schema", 1).put("created", System.currentTimeMillis()).put("version", "1.1.0")
                .put("history", getRecentHistory(activity)).put("notes", notes).put("settings", settings);
            // Pretty-printed with indent 2 and UTF-8 encoded; the size cap is checked on these
            // final bytes.
            final var bytes = root.toString(2).getBytes(StandardCharsets.UTF_8);
            if (bytes.length > MAX_BACKUP_BYTES) throw new IOException("size limit");
            return bytes;
        }
    }

    public static String getVendorName() {
        final var manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        final var brand = Build.BRAND == null ? "" : Build.BRAND;
        final var identity = (manufacturer + " " + brand).toLowerCase(Locale.ROOT);
        // The first matching group wins. For example, manufacturer "Xiaomi" with brand "POCO"
        // gives "xiaomi", and a OnePlus device reports "oppo".
        return identity.contains("xiaomi") || identity.contains("redmi") || identity.contains("poco") ? "xiaomi"
            : identity.contains("oppo") || identity.contains("realme") || identity.contains("oneplus") ? "oppo"
            : identity.contains("vivo") || identity.contains("iqoo") ? "vivo"
            : identity.contains("huawei") || identity.contains("honor") ? "huawei"
            : identity.contains("samsung") ? "samsung" : "other";
    }

    public static boolean isWithinLimit(final long value) {
        // Inclusive range: 0 and 1500 pass, while -1 and 1501 fail.
        return value >= 0 && value <= 1500L;
    }

    /**
     * Keeps entries that are newer than the retention window and carry a valid number, stopping at
     * the first 200 in stored order. The stored list is rewritten only when something was dropped.
     */
    public static synchronized JSONArray getRecentHistory(final Context activity) {
        final var original = loadJsonArray(activity, "history");
        final var filtered = new JSONArray();
        // Days are scaled to milliseconds; 30 days gives 2,592,000,000 ms before now.
        final var minimumTime = System.currentTimeMillis() - getRetentionDays(activity) * 86_400_000L;
        for (var index = 0; index < original.length(); index++) {
            final var entry = original.optJSONObject(index);
            if (entry != null && entry.optLong("time") >= minimumTime
                && !normalizePhoneNumber(entry.optString("number")).isEmpty()
                && filtered.length() < MAX_HISTORY_ENTRIES) {
                filtered.put(entry);
            }
        }
        if (original.length() != filtered.length()) saveJsonArray(activity, "history", filtered);
        return filtered;
    }

    // True only when the home screen was the sole resumed activity and came to the front within two minutes before the given time.
    public static boolean isLauncherActive(final Context activity, final long foregroundSince) {
        // Bails out early on unusable input: a zero, negative or future timestamp, a locked
        // screen, or missing usage access.
        if (!isAutoHomeEnabled(activity) || !hasUsageStatsAccess(activity) || CallLookupSession.isScreenLocked(activity)
            || foregroundSince <= 0 || foregroundSince > System.currentTimeMillis()) return false;
        try {
            final var home = activity.getPackageManager().resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
            if (home == null || home.activityInfo == null) return false;
            final var packageName = home.activityInfo.packageName;
            // targetActivity is set when the home entry is an alias, so both the target and the
            // declared name are compared against event class names.
            final var component = home.activityInfo.targetActivity == null ? home.activityInfo.name : home.activityInfo.targetActivity;
            if (component == null) return false;
            final var componentName = packageName + "/" + component;
            final var declaredComponentName = packageName + "/" + home.activityInfo.name;
            // A resolution landing in these system or settings packages is not treated as a
            // launcher.
            if ("android".equals(packageName) || "com.android.internal.app".equals(packageName) || "com.android.settings".equals(packageName)) return false;
            final var usageManager = activity.getSystemService(UsageStatsManager.class);
            if (usageManager == null) return false;
            // Only the two minutes ending at foregroundSince are replayed.
            final var events = usageManager.queryEvents(foregroundSince - 120_000, foregroundSince);
            if (events == null) return false;
            final var event = new UsageEvents.Event();
            final var resumedComponents = new HashSet<String>();
            var latestResumeAt = -1L;
            String latestResumedComponent = null;
            while (events.hasNextEvent()) {
                events.getNextEvent(event);
                final var resumedPackage = event.getPackageName();
                final var resumedClass = event.getClassName();
                if (resumedPackage == null || resumedClass == null) continue;
                final var eventType = event.getEventType();
                final var resumedComponent = resumedPackage + "/" + resumedClass;
                // The replay adds each resumed component and removes it on pause or stop. The set
                // that remains approximates what was still resumed at the window's end.
                if (eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
                    resumedComponents.add(resumedComponent);
                    latestResumeAt = event.getTimeStamp();
                    latestResumedComponent = resumedComponent;
                } else if (eventType == UsageEvents.Event.ACTIVITY_PAUSED || eventType == UsageEvents.Event.ACTIVITY_STOPPED) {
                    resumedComponents.remove(resumedComponent);
                }
            }
            var hasHomeActivity = false;
            var hasOtherActivity = false;
            for (final var resumedComponent : resumedComponents) {
                if (resumedComponent.equals(componentName) || resumedComponent.equals(declaredComponentName)) {
                    hasHomeActivity = true;
                } else {
                    hasOtherActivity = true;
                }
            }
            final var screenLocked = CallLookupSession.isScreenLocked(activity);
            // The home activity must be both still resumed and the most recent resume. If another
            // app resumed after it, latestResumedComponent names that app and this is false.
            final var latestResumedHome = hasHomeActivity && (componentName.equals(latestResumedComponent) || declaredComponentName.equals(latestResumedComponent));
            // For example, a home resume 30,000 ms before foregroundSince passes, while 130,000 ms
            // or a later timestamp (negative age) fails.
            final var resumeAge = foregroundSince - latestResumeAt;
            return !screenLocked && latestResumedHome && !hasOtherActivity && resumeAge >= 0 && resumeAge <= 120_000;
        } catch (final RuntimeException exception) {
            return false;
        }
    }

    public static boolean isIntegral(final Object value) {
        return value instanceof Integer || value instanceof Long;
    }

    public static synchronized String getLabel(final Context activity, final String number) {
        // The lookup key is the normalized number, matching how exportBackup validates keys. When
        // no label is stored, "" is returned.
        return activity.getSharedPreferences("labels", 0).getString(normalizePhoneNumber(number), "");
    }

    public static String getLanguageCode(final Context activity) {
        final var code = activity.getSharedPreferences("settings", 0).getString("language", "system");
        // The stored value "system" means the device's current default language is used instead of
        // a fixed code.
        return "system".equals(code) ? Locale.getDefault().getLanguage() : code;
    }

    public static int getLockDuration(final Context activity) {
        final var value = activity.getSharedPreferences("routing", 0).getInt("lock_duration", LOCK_2_MIN);
        // Only 1, 2, 3 or 5 minutes are accepted; any other stored value, such as 4, yields 2.
        return value == LOCK_1_MIN || value == LOCK_2_MIN || value == LOCK_3_MIN || value == LOCK_5_MIN ? value : LOCK_2_MIN;
    }

    public static synchronized void appendLog(final Context activity, final String message) {
        final var old = loadJsonArray(activity, "logs");
        final var updated = new JSONArray();
        // The newest line goes first; at most 299 older lines follow, so the log holds at most 300
        // entries.
        updated.put(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(new Date()) + " " + message);
        for (var index = 0; index < Math.min(299, old.length()); index++) updated.put(old.optString(index));
        saveJsonArray(activity, "logs", updated);
    }

    public static Intent buildSearchIntent2(final Context activity, final String number) {
        var intent = AppUtils.buildSearchIntent(activity, number);
        if (intent == null) {
            // Fallback used only when buildSearchIntent returns null. An out-of-range template,
            // for example 7, becomes 0.
            var template = getRoutingPreferences(activity).getInt("search_template", 0);
            if (template < 0 || template > 2) {
                template = 0;
            }
            intent = QueryActivity.buildSearchIntent(appendSpamLabel(template, number));
        }
        return intent;
    }

    /**
     * Bit i is set for the i-th true argument; (true, false, true, false) gives 1 | 4 = 5.
     */
    public static int packFlags(boolean first, boolean second, boolean third, boolean fourth) {
        var value = 0;
        if (first) value |= 1;
        if (second) value |= 2;
        if (third) value |= 4;
        if (fourth) value |= 8;
        return value;
    }

    public static String formatLatency(final ActivityHost activity, final String key) {
        final var value = activity.getSharedPreferences("local", 0).getLong(key, -1L);
        // -1 is the default for a missing key, so any negative value shows the localized
        // placeholder text.
        return value < 0 ? localize(activity, "尚无数据") : value + " ms";
    }

    /**
     * Negative values are ignored. The new value goes first, followed by up to 63 non-negative
     * older samples, for 64 at most. The latest value is also stored under key itself.
     */
    public static synchronized void recordSample(final Context activity, final String key, final long value) {
        if (value < 0) return;
        final var old = loadJsonArray(activity, "samples_" + key);
        final var history = new JSONArray();
        history.put(value);
        for (var index = 0; index < Math.min(63, old.length()); index++) {
            final var item = old.optLong(index, -1L);
            if (item >= 0) history.put(item);
        }
        activity.getSharedPreferences("local", 0).edit().putLong(key, value).putString("samples_" + key, history.toString()).apply();
    }

    public static int getCompatibilityMode(final Context activity) {
        final var settings = activity.getSharedPreferences("settings", 0);
        final var mode = settings.getInt("compatibility_mode", -1);
        final var legacyLockActivity = settings.getBoolean("lock_activity", false);
        // A stored mode from 0 to 2 wins. Otherwise the legacy "lock_activity" flag maps true to
        // enhanced (1) and false to light (0); for example, mode -1 with the flag set gives 1.
        return mode >= COMPATIBILITY_LIGHT && mode <= COMPATIBILITY_MAXIMUM ? mode : legacyLockActivity ? COMPATIBILITY_ENHANCED : COMPATIBILITY_LIGHT;
    }

    public static String getCompatibilityModeLabel(final int mode) {
        // Any mode other than 2 or 1 gets the light-mode label.
        return mode == COMPATIBILITY_MAXIMUM ? "最大兼容模式"
            : mode == COMPATIBILITY_ENHANCED ? "增强兼容模式" : "轻量模式";
    }

    // Strips separators and maps Japanese international prefixes (0081, +81) to the domestic form.
    public static String normalizePhoneNumber(final String value) {
        // The length cap applies to the raw input before normalization.
        if (value == null || value.length() > MAX_PHONE_LENGTH) return "";
        // NFKC folds full-width digits and signs to ASCII, so "０９０" becomes "090".
        final var normalized = Normalizer.normalize(value, Normalizer.Form.NFKC).trim();
        var number = normalized.replaceAll("[\\s\\p{Zs}().\\-‐‑‒–—−]", "");
        // Example: "0081312345678" becomes "+81312345678" and then "0312345678".
        if (number.startsWith("0081") && number.length() > 4) number = "+" + number.substring(2);
        // Example: "+81 90-1234-5678" is stripped to "+819012345678"; dropping "+81" leaves
        // "9012345678", and a leading 0 gives "09012345678".
        if (number.startsWith("+81") && number.length() > 3) {
            number = number.substring(3);
            if (!number.startsWith("0")) number = "0" + number;
        }
        // The result must be 3 to 15 digits with an optional leading plus; anything else yields
        // "".
        return number.matches("\\+?[0-9]{3,15}") && !number.equals("+81") ? number : "";
    }

    // Checks the backup header magic and size bounds before decrypting.
    public static byte[] decryptBackup(final byte[] data, final char[] password) throws GeneralSecurityException {
        // The first four bytes are read big-endian as the header. Accepted lengths run from 49 to
        // 2,097,200 bytes.
        if (data.length < 4 || ByteBuffer.wrap(data).getInt() != 0x43474C31 || data.length <= 48 || data.length > MAX_BACKUP_BYTES + 48) {
            throw new GeneralSecurityException();
        }
        return transformBackup(2, data, data, 0x20, password);
    }
}
