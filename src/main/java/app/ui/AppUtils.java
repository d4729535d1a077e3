/*
 * Static helpers with no instance state: they normalize text and phone numbers, label a number by
 * prefix, validate an imported backup, seal or open bytes with a password, build a search intent
 * and judge overlay timing and latency samples. The setting-name arrays and their index-aligned
 * default arrays are the same lists that parseBackup checks imported settings against. Preferences
 * are read from and written to the "local" and "routing" SharedPreferences files. No method
 * depends on another having been called first.
 */
package app.ui;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Process;
import android.telephony.TelephonyManager;
import com.altenex.callguard.DiagnosticsActivity;
import com.altenex.callguard.QueryActivity;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/*
 * Phone number classification, backup validation, search intent routing and
 * latency summaries.
 */
public abstract class AppUtils {
    /**
     * parseBackup scans exactly indices 0 to 6, so this must keep seven Boolean setting names;
     * booleanDefaults pairs with it by index.
     */
    public static final String[] settingKeys = {"enabled", "history", "overlay_enabled",
        "ai_enabled", "overlay_label", "notification_details", "left"};
    /**
     * Each name has its own range case in parseBackup; numericDefaults pairs with it by index.
     */
    public static final String[] numericSettingKeys = {"retention_days", "overlay_width",
        "overlay_alpha", "timeout_seconds"};
    public static final boolean[] booleanDefaults = {true, true, true, true, true, false, false};
    /**
     * Each default lies inside the range parseBackup accepts: 30 is an allowed retention, 64 is
     * within 56–96, 94 within 45–100 and 60 within 30–120.
     */
    public static final int[] numericDefaults = {30, 64, 94, 60};

    private static final int HISTORY_LIMIT = 200;
    private static final int NOTE_LIMIT = 80;
    private static final int IMPORT_LIMIT = 10_000;
    /**
     * 86,400,000 ms is one day, the furthest an imported history time may lie past the current
     * clock.
     */
    private static final long MAXIMUM_TIMESTAMP = 86_400_000L;

    public static String normalizeText(String value) {
        // A null value becomes an empty string; NFKC folds compatibility forms such as full-width
        // letters, so "ＡＢＣ " becomes "abc".
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFKC).trim().toLowerCase(Locale.ROOT);
    }

    // Layout of stored: bytes 4..20 salt, 20..32 GCM nonce, 0..32 authenticated header.
    public static byte[] cipherWithPassword(int mode, byte[] stored, byte[] input,
                                            int offset, char[] password)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The 16 salt bytes come from stored[4..20]; 600,000 PBKDF2 rounds give a 256-bit value
        // used directly as the AES key.
        PBEKeySpec spec = new PBEKeySpec(password, Arrays.copyOfRange(stored, 4, 20),
            600_000, 256);
        byte[] derived = null;
        try {
            derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec).getEncoded();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The nonce is the 12 bytes at stored[20..32], with a 128-bit authentication tag.
            cipher.init(mode, new SecretKeySpec(derived, "AES"),
                new GCMParameterSpec(128, stored, 20, 12));
            // The full 32-byte header, salt and nonce included, is authenticated, so changing any
            // header byte makes decryption fail with a BadPaddingException.
            cipher.updateAAD(stored, 0, 32);
            // Everything from offset to the end is processed; when decrypting, that span must hold
            // the ciphertext followed by its 16-byte tag.
            return cipher.doFinal(input, offset, input.length - offset);
        } finally {
            // Runs on both success and failure, clearing the spec's password and zeroing the key
            // bytes.
            spec.clearPassword();
            // derived is still null when key derivation itself threw.
            if (derived != null) Arrays.fill(derived, (byte) 0);
        }
    }

    public static String classifyPhoneNumber(String number) {
        String value = normalizePhoneNumber(number);
        if (value.isEmpty()) return "未知号码";
        if (value.startsWith("+")) {
            if (value.startsWith("+886")) return "台湾国际号码";
            if (value.startsWith("+86")) return "中国大陆国际号码";
            return "国际号码";
        }
        // matches() must cover the whole string, so "0120123456" (ten digits) is toll-free but an
        // eleventh digit is not.
        if (value.matches("0120[0-9]{6}|0800[0-9]{7}")) return "免费拨打号码";
        if (value.matches("0570[0-9]{6}")) return "ナビダイヤル";
        if (value.matches("050[0-9]{8}")) return "IP 电话";
        // Eleven digits starting 070, 080 or 090, e.g. "09012345678".
        if (value.matches("0[789]0[0-9]{8}")) return "手机号码";
        // Only ten-digit values reach the area prefixes; "0312345678" gets the Tokyo label, while
        // "031234567" falls through to unclassified.
        if (value.length() == 10) {
            if (value.startsWith("03")) return "东京部分地区 · 固定电话";
            if (value.startsWith("06")) return "大阪及周边 · 固定电话";
            if (value.startsWith("043")) return "千叶部分地区 · 固定电话";
            if (value.startsWith("045")) return "横滨部分地区 · 固定电话";
        }
        return "未分类号码";
    }

    public static boolean hasUsageStatsAccess(Context context) {
        try {
            AppOpsManager manager = context.getSystemService(AppOpsManager.class);
            // A missing manager or any RuntimeException yields false, and only MODE_ALLOWED
            // counts, so MODE_DEFAULT also reads as no access.
            return manager != null && manager.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName())
                == AppOpsManager.MODE_ALLOWED;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    // Validates an imported backup and returns its history, notes and settings.
    public static JsonBundle parseBackup(JSONObject backup) throws JSONException {
        // The key count must be exact: five required keys plus each optional "created" and
        // "version", so a backup with only "created" needs six keys and any extra key fails.
        if (!"CallGuardLite".equals(backup.optString("format")) || !isIntegral(backup.opt("schema"))
                || backup.optLong("schema") != 1
                || backup.length() != 5 + (backup.has("created") ? 1 : 0) + (backup.has("version") ? 1 : 0)) {
            throw new JSONException("schema");
        }

        // These getters throw JSONException when a key is missing or holds the wrong type.
        JSONArray importedHistory = backup.getJSONArray("history");
        JSONArray history = new JSONArray();
        JSONObject notes = backup.getJSONObject("notes");
        JSONObject importedSettings = backup.getJSONObject("settings");
        if (backup.has("created") && (!isIntegral(backup.opt("created")) || backup.optLong("created") <= 0)) {
            throw new JSONException("date");
        }
        if (backup.has("version") && !backup.optString("version").matches("[0-9.]{1,24}")) {
            throw new JSONException("version");
        }
        // The settings cap is seven Boolean names plus the theme keys plus "language" and the four
        // numeric names.
        if (importedHistory.length() > HISTORY_LIMIT || notes.length() > IMPORT_LIMIT
                || importedSettings.length() > 7 + ThemeConfig.copyKeys(20).length + 5) {
            throw new JSONException("limit");
        }
        // Read once, so every entry is compared with the same clock.
        long now = System.currentTimeMillis();

        for (int index = 0; index < importedHistory.length(); index++) {
            JSONObject item = importedHistory.getJSONObject(index);
            Object value = item.opt("number");
            Object timestamp = item.opt("time");
            // Each entry needs exactly two keys, a number already in normalized form (normalizing
            // it changes nothing) and a time in (0, now + one day].
            if (item.length() != 2 || !(value instanceof String) || ((String) value).isEmpty()
                    || !value.equals(normalizePhoneNumber((String) value))
                    || !isIntegral(timestamp)
                    || ((Number) timestamp).longValue() <= 0
                    || ((Number) timestamp).longValue() > now + MAXIMUM_TIMESTAMP) {
                throw new JSONException("entry");
            }
            // The rebuilt entry keeps only the two checked fields.
            history.put(new JSONObject().put("number", value).put("time", timestamp));
        }

        Iterator<String> noteNames = notes.keys();
        while (noteNames.hasNext()) {
            String number = noteNames.next();
            Object note = notes.get(number);
            // Note keys follow the same normalized-number rule, and notes may be at most 80
            // characters.
            if (number.isEmpty() || !number.equals(normalizePhoneNumber(number))
                    || !(note instanceof String) || ((String) note).length() > NOTE_LIMIT) {
                throw new JSONException("note");
            }
        }

        Iterator<String> foreignKeys = importedSettings.keys();
        while (foreignKeys.hasNext()) {
            String name = foreignKeys.next();
            Object value = importedSettings.get(name);
            boolean valid = false;
            boolean booleanKey = false;
            // Boolean names are matched first, so such a name with a numeric value fails instead
            // of reaching the numeric checks.
            for (int index = 0; index < 7; index++) {
                if (settingKeys[index].equals(name)) {
                    booleanKey = true;
                    valid = value instanceof Boolean;
                    break;
                }
            }
            if (!booleanKey) {
                if ("language".equals(name)) {
                    valid = value instanceof String && Arrays.asList("system", "zh", "ja", "en").contains(value);
                } else if (isIntegral(value)) {
                    long number = ((Number) value).longValue();
                    // Theme keys are checked against their own bounds before the fixed numeric settings.
                    boolean themeKey = false;
                    for (int key : ThemeConfig.copyKeys(20)) {
                        if (ThemeConfig.keyName(key).equals(name)) {
                            themeKey = true;
                            // A theme key is valid when its value lies from extraValue(key) to
                            // defaultStyle(key), inclusive.
                            valid = number >= ThemeConfig.extraValue(key)
                                && number <= ThemeConfig.defaultStyle(key);
                            break;
                        }
                    }
                    if (!themeKey) {
                        switch (name) {
                            case "retention_days":
                                // Only these four values pass; 14, for example, is rejected.
                                valid = number == 1 || number == 7 || number == 30 || number == 90;
                                break;
                            case "overlay_width":
                                valid = number >= 56 && number <= 96;
                                break;
                            case "overlay_alpha":
                                valid = number >= 45 && number <= 100;
                                break;
                            case "timeout_seconds":
                                valid = number >= 30 && number <= 120;
                                break;
                            default:
                                valid = false;
                                break;
                        }
                    }
                }
            }
            // The first bad setting aborts the import, so no partial result is returned.
            if (!valid) throw new JSONException("setting");
        }

        // history is a rebuilt array, while notes and settings are the objects passed in.
        return new JsonBundle(history, notes, importedSettings);
    }

    public static void saveJsonArray(Context context, String key, JSONArray array) {
        // apply() writes asynchronously and replaces any earlier string under the same key.
        context.getSharedPreferences("local", Context.MODE_PRIVATE)
            .edit().putString(key, array.toString()).apply();
    }

    public static int featuredPaletteColor(int accent, boolean dark) {
        // Only accents 0, 1, 3, 6, 10 and 11 have colours, and callers must avoid the others or
        // catch the exception.
        switch (accent) {
            case 0:
                return dark ? -9381693 : -16749733;
            case 1:
                return dark ? -8337409 : -14656346;
            case 3:
                return dark ? -3362561 : -10141539;
            case 6:
                return dark ? -2112884 : -8956641;
            case 10:
                return dark ? -3353377 : -11970712;
            case 11:
                return dark ? -675908 : -8708037;
            default:
                throw new IllegalArgumentException("Not a featured palette");
        }
    }

    public static int clampAlpha(int value) {
        // The same bounds as the backup's overlay_alpha check, so 30 becomes 45 and 120 becomes
        // 100.
        return Math.max(45, Math.min(100, value));
    }

    public static Intent buildSearchIntent(Context context, String text) {
        int template = routingPrefs(context).getInt("search_template", 0);
        // A stored index outside 0–2 falls back to template 0.
        if (template < 0 || template > 2) {
            template = 0;
        }
        Intent search = QueryActivity.buildSearchIntent(buildSearchQuery(template, text));
        // A fixed browser package is tried first only when "prefer_edge" is set, and it is used
        // only if installed.
        Intent preferred = context.getSharedPreferences("routing", Context.MODE_PRIVATE)
            .getBoolean("prefer_edge", false)
            ? new Intent(search).setPackage("com.microsoft.emmx") : null;
        if (preferred != null && preferred.resolveActivity(context.getPackageManager()) != null) {
            return preferred;
        }
        ResolveInfo resolved = context.getPackageManager()
            .resolveActivity(search, PackageManager.MATCH_DEFAULT_ONLY);
        // Without a single default handler, resolution lands on the system chooser packages; these
        // are refused, so callers must handle a null result.
        if (resolved != null && resolved.activityInfo != null
                && !"android".equals(resolved.activityInfo.packageName)
                && !"com.android.internal.app".equals(resolved.activityInfo.packageName)) {
            return search.setPackage(resolved.activityInfo.packageName);
        }
        return null;
    }

    public static boolean isWindowActive(boolean started, boolean resumed,
                                         long windowMillis, long elapsed,
                                         boolean dismissed, boolean canOverlay) {
        // With windowMillis 5000, elapsed 4999 passes but 5000 or -1 fails.
        return (started || resumed) && canOverlay && !dismissed
            && elapsed >= 0 && elapsed < windowMillis;
    }

    public static boolean isDebounceElapsed(long lastTimestamp, long now) {
        // A lastTimestamp of -1 means no prior event; with last = 1000, now = 1799 fails and 1800
        // passes, and a now earlier than last fails.
        return now >= 0 && (lastTimestamp == -1
            || lastTimestamp >= 0 && now >= lastTimestamp && now - lastTimestamp >= 800L);
    }

    public static boolean isRepeatCall(String previous, String candidate,
                                       long lastTimestamp, long now, boolean fallback) {
        // A null or empty previous never matches, and fallback mode always reports false.
        return !fallback && previous != null && !previous.isEmpty()
            && previous.equals(candidate) && now >= 0 && now < lastTimestamp;
    }

    public static String summarizeLatency(long[] values) {
        // Sorting ascending makes the last element the maximum and readies the array for
        // percentile().
        long[] samples = Arrays.stream(values).filter(new NonNegativePredicate()).sorted().toArray();
        if (samples.length == 0) return "n=0";
        String result = "n=" + samples.length
            + " | P50=" + percentile(samples, 50) + " ms"
            + " | max=" + samples[samples.length - 1] + " ms";
        // P95 is added only at 20 or more samples, so 19 samples give just n, P50 and max.
        return samples.length >= 20 ? result + " | P95=" + percentile(samples, 95) + " ms" : result;
    }

    public static boolean isAutoHomeEnabled(Context context) {
        // If the key was never written, auto-home stays off.
        return context.getSharedPreferences("routing", Context.MODE_PRIVATE)
            .getBoolean("auto_home", false);
    }


    /*
     * Static helpers over the SharedPreferences files "labels", "settings", "routing" and "local".
     * They read settings with range-checked fallbacks, keep bounded JSON lists for history, logs and
     * timing samples, turn Japanese phone numbers into the keys used for labels, build a JSON backup,
     * and judge from usage events whether the home screen is in front. Every method that reads or
     * rewrites a stored list is static synchronized, and exportBackup locks the same class monitor, so
     * these updates and an export run one at a time. normalizePhoneNumber returns an empty string for
     * an invalid number, and callers treat that as rejection.
     */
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
            final var notesByPhone = activity.getSharedPreferences("labels", Context.MODE_PRIVATE).getAll();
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
            final var configuration = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
            for (var index = 0; index < settingKeys.length; index++) {
                // Each boolean is written even when unset, using its default, so a backup always
                // holds every key.
                settings.put(settingKeys[index], configuration.getBoolean(settingKeys[index], booleanDefaults[index]));
            }
            // Rule values are exported only when stored, so rules left at their defaults stay
            // absent from the backup.
            for (final var ruleIndex : ThemeConfig.copyKeys(20)) {
                if (configuration.contains(ThemeConfig.keyName(ruleIndex))) {
                    settings.put(ThemeConfig.keyName(ruleIndex), configuration.getInt(ThemeConfig.keyName(ruleIndex), ThemeConfig.defaultValue(ruleIndex)));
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
        final var original = readLocalArray(activity, "history");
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
        return activity.getSharedPreferences("labels", Context.MODE_PRIVATE).getString(normalizePhoneNumber(number), "");
    }

    public static String getLanguageCode(final Context activity) {
        final var code = activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("language", "system");
        // The stored value "system" means the device's current default language is used instead of
        // a fixed code.
        return "system".equals(code) ? Locale.getDefault().getLanguage() : code;
    }

    /** Returns one of the code's Chinese texts in the chosen language; one not in TEXTS stays as it is. */
    public static String localize(final Context context, final String text) {
        final var language = getLanguageCode(context);
        final var row = "zh".equals(language) ? null : TEXTS.get(text);
        // As in pickLocalized, every language but zh and ja reads the English text.
        return row == null ? text : "ja".equals(language) ? row[0] : row[1];
    }

    public static int getLockDuration(final Context activity) {
        final var value = activity.getSharedPreferences("routing", Context.MODE_PRIVATE).getInt("lock_duration", LOCK_2_MIN);
        // Only 1, 2, 3 or 5 minutes are accepted; any other stored value, such as 4, yields 2.
        return value == LOCK_1_MIN || value == LOCK_2_MIN || value == LOCK_3_MIN || value == LOCK_5_MIN ? value : LOCK_2_MIN;
    }

    public static synchronized void appendLog(final Context activity, final String message) {
        final var old = readLocalArray(activity, "logs");
        final var updated = new JSONArray();
        // The newest line goes first; at most 299 older lines follow, so the log holds at most 300
        // entries.
        updated.put(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(new Date()) + " " + message);
        for (var index = 0; index < Math.min(299, old.length()); index++) updated.put(old.optString(index));
        saveJsonArray(activity, "logs", updated);
    }

    public static Intent buildSearchIntentWithFallback(final Context activity, final String number) {
        var intent = AppUtils.buildSearchIntent(activity, number);
        if (intent == null) {
            // Fallback used only when buildSearchIntent returns null. An out-of-range template,
            // for example 7, becomes 0.
            var template = routingPrefs(activity).getInt("search_template", 0);
            if (template < 0 || template > 2) {
                template = 0;
            }
            intent = QueryActivity.buildSearchIntent(buildSearchQuery(template, number));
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

    public static String formatLatency(final BaseSecureActivity activity, final String key) {
        final var value = activity.getSharedPreferences("local", Context.MODE_PRIVATE).getLong(key, -1L);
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
        final var old = readLocalArray(activity, "samples_" + key);
        final var history = new JSONArray();
        history.put(value);
        for (var index = 0; index < Math.min(63, old.length()); index++) {
            final var item = old.optLong(index, -1L);
            if (item >= 0) history.put(item);
        }
        activity.getSharedPreferences("local", Context.MODE_PRIVATE).edit().putLong(key, value).putString("samples_" + key, history.toString()).apply();
    }

    public static int getCompatibilityMode(final Context activity) {
        final var settings = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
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
        return cipherWithPassword(2, data, data, 0x20, password);
    }

    /*
     * Static helpers that keep the app's state in SharedPreferences files named settings, labels,
     * local and routing. Backup bytes go through readLimited and then parseJsonObject, which bounds
     * size, encoding and nesting before org.json parses them and parseBackup checks the result.
     * importBackup then merges history, labels and settings, and undoes its writes when a commit
     * fails. addHistoryEntry and sampleSummary use the AppUtils class lock, the same lock importBackup
     * holds, so their reads and writes of local data do not interleave with an import. Other helpers
     * build prompts and search queries, encrypt exports, manage the excluded-number set and register a
     * telephony call-state callback.
     */

    /** Rejects unknown settings and resource-exhausting JSON before unbounded parsing. */
    public static JSONObject parseJsonObject(byte[] data) throws IOException, JSONException {
        // Null, empty and anything over 2,097,152 bytes (2 MiB) are refused before decoding, so
        // the scan below stays bounded.
        if (data == null || data.length == 0 || data.length > 2_097_152) throw new IOException("size");
        // A strict decoder: malformed or unmappable UTF-8 throws a CharacterCodingException, which
        // is an IOException, instead of being replaced silently.
        String text = java.nio.charset.StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
            .onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT)
            .decode(java.nio.ByteBuffer.wrap(data)).toString();
        // One pass tracks string state and bracket nesting, so bad input fails here before
        // JSONTokener recurses into it.
        boolean insideString = false;
        boolean escaped = false;
        int depth = 0;
        // Nesting is capped at eight open brackets; a ninth { or [ fails the depth check below.
        char[] stack = new char[8];
        for (int index = 0; index < text.length(); index++) {
            char value = text.charAt(index);
            if (insideString) {
                // Inside a string, a backslash makes the next character inert, so an escaped quote
                // does not end the string; raw characters below 0x20 are refused.
                if (escaped) escaped = false;
                else if (value == '\\') escaped = true;
                else if (value == '"') insideString = false;
                else if (value < 0x20) throw new IOException("control");
                continue;
            }
            if (value == '"') insideString = true;
            else if (value == '{' || value == '[') {
                if (depth == stack.length) throw new IOException("depth");
                stack[depth++] = value;
            } else if (value == '}' || value == ']') {
                // Each closer must match the most recent opener, so {] or a closer with nothing
                // open fails.
                if (depth == 0 || stack[--depth] != (value == '}' ? '{' : '[')) throw new IOException("bracket");
            } else if (value == '\'' || value == '/' || value == '#' || value == '\\' || value == ';' || value == '=') {
                // Characters outside strings that org.json's lenient tokener would accept (single
                // quotes, comment starters, semicolons, equals, stray backslashes) are refused, so
                // only standard JSON reaches it.
                throw new IOException("nonstandard JSON");
            }
        }
        // An open string, a trailing backslash or unclosed brackets means the text ended
        // mid-value.
        if (insideString || escaped || depth != 0) throw new IOException("incomplete JSON");
        JSONTokener tokener = new JSONTokener(text);
        Object parsed = tokener.nextValue();
        // nextClean returns 0 only at end of input, so trailing text after the object, or a
        // top-level value that is not an object, is refused.
        if (!(parsed instanceof JSONObject) || tokener.nextClean() != 0) throw new JSONException("format");
        JSONObject value = (JSONObject) parsed;
        // Running parseBackup here makes a backup that fails its checks throw before the caller
        // receives the object.
        parseBackup(value);
        return value;
    }

    /** Returns the given percentile (1..100) of the accepted samples, or -1 when there is none. */
    public static long percentile(long[] samples, int percent) {
        // Samples pass through NonNegativePredicate before sorting, so the rank is taken over the accepted
        // values only.
        long[] sorted = Arrays.stream(samples).filter(new NonNegativePredicate()).sorted().toArray();
        if (sorted.length != 0 && percent >= 1 && percent <= 100) {
            // Nearest rank, ceil(n * percent / 100) - 1, done with integer division and +99. With
            // five samples, 50 gives (250 + 99) / 100 = 3, index 2. 100 gives index 4 and 1 gives
            // index 0. The long product avoids int overflow.
            return sorted[(int) (((long) sorted.length * percent + 99L) / 100L) - 1];
        }
        return -1L;
    }

    public static SharedPreferences routingPrefs(Context context) {
        return context.getSharedPreferences("routing", Context.MODE_PRIVATE);
    }

    /** Builds the research prompt for a number in the user's language. */
    public static String buildResearchPrompt(Context context, String number) {
        // Only ja and zh get their own text; every other language value gets the English prompt.
        String language = getLanguageCode(context);
        StringBuilder builder;
        String suffix;
        if ("ja".equals(language)) {
            builder = new StringBuilder("\u96fb\u8a71\u756a\u53f7 ");
            builder.append(number);
            suffix = " \u3092\u516c\u958b\u60c5\u5831\u304b\u3089\u8abf\u67fb\u3057\u3066\u304f\u3060\u3055\u3044\u3002\u7d50\u8ad6\u3001\u4f01\u696d\u540d\u3001\u7740\u4fe1\u76ee\u7684\u3001\u55b6\u696d\u30fb\u8ff7\u60d1\u96fb\u8a71\u306e\u53e3\u30b3\u30df\u3001\u51fa\u5178\u3092\u793a\u3057\u3001\u6839\u62e0\u304c\u4e0d\u8db3\u3059\u308b\u5834\u5408\u306f\u4e0d\u660e\u3068\u3057\u3066\u304f\u3060\u3055\u3044\u3002";
        } else {
            if ("zh".equals(language)) {
                // The zh prompt is built and returned whole here, skipping the builder-and-suffix
                // path the other two branches share.
                return "\u8bf7\u8054\u7f51\u8c03\u67e5\u7535\u8bdd\u53f7\u7801 " + number
                    + "\u3002\u5148\u7ed9\u51fa\u7b80\u77ed\u7ed3\u8bba\uff0c\u518d\u6838\u5b9e\u6240\u5c5e\u4f01\u4e1a\u3001\u53ef\u80fd\u6765\u7535\u76ee\u7684\u3001\u8425\u9500\u6216\u9a9a\u6270\u6295\u8bc9\uff0c\u5e76\u9644\u6765\u6e90\u3002\u8bc1\u636e\u4e0d\u8db3\u8bf7\u6807\u6ce8\u672a\u77e5\uff0c\u4e0d\u8981\u76f4\u63a5\u8ba4\u5b9a\u8bc8\u9a97\u3002";
            }
            builder = new StringBuilder("Research phone number ");
            builder.append(number);
            suffix = " using public sources. Give a concise conclusion, company, likely purpose, spam reports and sources. Mark unknowns; do not allege fraud without evidence.";
        }
        return builder.append(suffix).toString();
    }

    /** Appends the search keywords for the given mode (0 plain, 1 reviews, 2 spam reviews). */
    public static String buildSearchQuery(int mode, String number) {
        // A mode outside 0..2 is treated as 0. For example, mode 5 returns just the number, mode 1
        // appends one keyword and mode 2 appends two.
        return new StringBuilder().append(number)
            .append((mode >= 0 && mode <= 2 ? mode : 0) == 1 ? " \u53e3\u30b3\u30df"
                : (mode < 0 || mode > 2 ? 0 : mode) == 2 ? " \u8ff7\u60d1\u96fb\u8a71 \u53e3\u30b3\u30df" : "").toString();
    }

    public static JSONArray readLocalArray(Context context, String key) {
        try {
            return new JSONArray(context.getSharedPreferences("local", Context.MODE_PRIVATE).getString(key, "[]"));
        } catch (JSONException | ClassCastException e) {
            return new JSONArray();
        }
    }

    /** Reads a whole stream with a size bound; a zero-length read falls back to a single-byte read. */
    public static byte[] readLimited(java.io.InputStream input) throws IOException {
        if (input == null) throw new IOException("missing input");
        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (true) {
            int count = input.read(buffer);
            if (count == -1) return output.toByteArray();
            if (count != 0) {
                // The limit of 2,097,200 bytes is checked before writing, so the total can reach
                // it but never exceed it.
                if (output.size() + count > 2_097_200) throw new IOException("size limit");
                output.write(buffer, 0, count);
                continue;
            }
            // A read of zero bytes would otherwise loop without progress; the single-byte read
            // either returns a byte or reports end of stream.
            int single = input.read();
            if (single < 0) return output.toByteArray();
            if (output.size() >= 2_097_200) throw new IOException("size limit");
            output.write(single);
        }
    }

    /** Puts a call at the head of the history, keeping at most 200 entries. */
    public static synchronized boolean addHistoryEntry(Context context, String number, long time) {
        // With history turned off nothing is stored, and false tells the caller so.
        if (!context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("history", true)) {
            return false;
        }
        JSONArray history = readLocalArray(context, "history");
        JSONArray updated = new JSONArray();
        JSONObject entry = new JSONObject();
        try {
            entry.put("number", number);
            entry.put("time", time);
            updated.put(entry);
            // The new entry goes first, followed by at most 199 older ones, so the list never
            // passes 200 and the oldest entries drop off the end. Repeated numbers are not merged.
            for (int index = 0; index < Math.min(199, history.length()); index++) {
                updated.put(history.optJSONObject(index));
            }
            saveJsonArray(context, "history", updated);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public static ActivityTask registerCallStateCallback(TelephonyManager manager, Context context, int id,
            CallMonitor listener) {
        // 0 is PackageManager.PERMISSION_GRANTED; without READ_PHONE_STATE a SecurityException is
        // thrown before registration is attempted.
        if (context.checkSelfPermission("android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Phone state permission unavailable");
        }
        TelephonyCallStateListener callback = new TelephonyCallStateListener(listener, id);
        // Callbacks are delivered on the main thread through the context's main executor.
        manager.registerTelephonyCallback(context.getMainExecutor(), callback);
        return new ActivityTask(manager, callback, 6);
    }

    /** Merges a validated backup into labels, settings and history; restores the old state on failure. */
    public static void importBackup(Context context, JSONObject root) throws IOException, JSONException {
        // parseBackup runs before the lock is taken, so an invalid backup fails without touching
        // storage.
        JsonBundle bundle = parseBackup(root);
        synchronized (AppUtils.class) {
            SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            SharedPreferences labels = context.getSharedPreferences("labels", Context.MODE_PRIVATE);
            SharedPreferences local = context.getSharedPreferences("local", Context.MODE_PRIVATE);
            // The backup's own retention_days, when present, decides which history entries survive
            // the merge.
            int retentionDays = bundle.settings.has("retention_days")
                ? bundle.settings.getInt("retention_days") : getRetentionDays(context);
            // For 30 days the window is 30 * 86,400,000 = 2,592,000,000 ms; the L suffix keeps the
            // product in long arithmetic.
            long minimumTime = System.currentTimeMillis() - retentionDays * 86400000L;
            // Reverse key order puts the newest time first; numbers sharing a time keep first-seen
            // order.
            TreeMap<Long, LinkedHashMap<String, JSONObject>> byTime = new TreeMap<>(Collections.reverseOrder());
            JSONArray current;
            try {
                current = new JSONArray(local.getString("history", "[]"));
            } catch (JSONException | ClassCastException e) {
                current = new JSONArray();
            }
            // Current history is read before the backup, so when both hold the same number at the
            // same time, the existing entry is kept.
            JSONArray[] sources = {current, bundle.history};
            for (JSONArray source : sources) {
                for (int index = 0; index < Math.min(200, source.length()); index++) {
                    JSONObject item = source.optJSONObject(index);
                    if (item == null) continue;
                    String number = item.optString("number");
                    long time = item.optLong("time");
                    // Entries outside the window, with no number, or whose number differs from its
                    // normalized form are dropped.
                    if (time >= minimumTime && !number.isEmpty() && number.equals(normalizePhoneNumber(number))) {
                        byTime.computeIfAbsent(time, ignored -> new LinkedHashMap<>())
                            .putIfAbsent(number, new JSONObject().put("number", number).put("time", time));
                    }
                }
            }
            JSONArray merged = new JSONArray();
            // Walks from newest to oldest and stops once 200 entries are merged.
            outer: for (LinkedHashMap<String, JSONObject> sameTime : byTime.values()) {
                for (JSONObject item : sameTime.values()) {
                    if (merged.length() >= 200) break outer;
                    merged.put(item);
                }
            }
            SharedPreferences.Editor labelEditor = labels.edit();
            SharedPreferences.Editor settingsEditor = settings.edit();
            Iterator<String> labelKeys = bundle.labels.keys();
            int added = 0;
            while (labelKeys.hasNext()) {
                String key = labelKeys.next();
                // Existing labels are never overwritten; only new keys are written and counted.
                if (!labels.contains(key)) {
                    added++;
                    labelEditor.putString(key, bundle.labels.getString(key));
                }
            }
            // The 10,000 limit counts stored labels plus new ones and is checked before any
            // commit, so exceeding it writes nothing.
            if (labels.getAll().size() + added > 10000) {
                throw new IOException("note limit");
            }
            Iterator<String> settingNames = bundle.settings.keys();
            while (settingNames.hasNext()) {
                String key = settingNames.next();
                Object value = bundle.settings.get(key);
                if (value instanceof Boolean) {
                    settingsEditor.putBoolean(key, (Boolean) value);
                    continue;
                }
                if (value instanceof String) {
                    settingsEditor.putString(key, (String) value);
                    continue;
                }
                // Values that are neither Boolean nor String are stored as ints through
                // Number.intValue, so 94.0 becomes 94.
                settingsEditor.putInt(key, ((Number) value).intValue());
            }
            // These snapshots are taken before any commit, so they hold the pre-import state the
            // rollback restores.
            Map<String, ?> oldLabels = labels.getAll();
            Map<String, ?> oldSettings = settings.getAll();
            String oldHistory = local.getString("history", "[]");
            try {
                // Commits run labels, then settings, then history. A false result or a runtime
                // exception from any of them starts the rollback, which also reverts commits that
                // already succeeded.
                if (!labelEditor.commit() || !settingsEditor.commit()
                        || !local.edit().putString("history", merged.toString()).commit()) {
                    throw new IOException("storage failure");
                }
                return;
            } catch (RuntimeException | IOException e) {
                try {
                    SharedPreferences.Editor labelRollback = labels.edit();
                    SharedPreferences.Editor settingsRollback = settings.edit();
                    Iterator<String> importedLabels = bundle.labels.keys();
                    while (importedLabels.hasNext()) {
                        String key = importedLabels.next();
                        // Only labels that did not exist before are removed, since the import
                        // never changed existing ones.
                        if (!oldLabels.containsKey(key)) {
                            labelRollback.remove(key);
                        }
                    }
                    Iterator<String> importedSettings = bundle.settings.keys();
                    while (importedSettings.hasNext()) {
                        String key = importedSettings.next();
                        // Each imported setting goes back to its old Boolean, Integer or String
                        // value; a key with no such old value is removed.
                        Object value = oldSettings.get(key);
                        if (value instanceof Boolean) {
                            settingsRollback.putBoolean(key, (Boolean) value);
                            continue;
                        }
                        if (value instanceof Integer) {
                            settingsRollback.putInt(key, (Integer) value);
                            continue;
                        }
                        if (value instanceof String) {
                            settingsRollback.putString(key, (String) value);
                            continue;
                        }
                        settingsRollback.remove(key);
                    }
                    labelRollback.commit();
                    settingsRollback.commit();
                    local.edit().putString("history", oldHistory).commit();
                } catch (RuntimeException ignored) {}
                // Rollback failures are swallowed, so the caller always receives the original
                // failure as the cause.
                throw new IOException("storage failure", e);
            }
        }
    }

    /** Returns the stored retention in days, falling back to 30 for unsupported values. */
    public static int getRetentionDays(Context context) {
        int days = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("retention_days", 30);
        // Only 1, 7, 30 and 90 are accepted; a stored 14, for example, reads as 30.
        return days == 1 || days == 7 || days == 30 || days == 90 ? days : 30;
    }

    /** Encrypts data with a password; the output starts with a random 32-byte header. */
    public static byte[] encrypt(byte[] data, char[] password) throws GeneralSecurityException {
        // Data over 2 MiB or a password shorter than eight characters fails before any random
        // bytes are drawn.
        if (data.length > 2097152 || password.length < 8) {
            throw new GeneralSecurityException();
        }
        byte[] header = new byte[32];
        new SecureRandom().nextBytes(header);
        // The first four header bytes carry the format marker.
        ByteBuffer.wrap(header).putInt(1128746033);
        // The full 32-byte header, marker included, is passed to applyCipher along with the data
        // and password.
        byte[] body = cipherWithPassword(1, header, data, 0, password);
        // Output is the header followed by the cipher output, so its length is the body length
        // plus 32.
        return ByteBuffer.allocate(body.length + 32).put(header).put(body).array();
    }

    /** Adds or removes a number from the excluded set; at most 200 numbers are kept. */
    public static boolean setExcluded(Context context, String number, boolean excluded) {
        // A number that normalizes to an empty string is refused whether adding or removing.
        String normalized = normalizePhoneNumber(number);
        if (normalized.isEmpty()) {
            return false;
        }
        // The set is copied because the one returned by getStringSet must not be modified in
        // place.
        HashSet<String> set = new HashSet<>(routingPrefs(context).getStringSet("excluded", Collections.emptySet()));
        if (excluded) {
            // At 200 entries only new numbers are refused; re-adding one already present still
            // succeeds. Removing an absent number also returns true.
            if (!set.contains(normalized) && set.size() >= 200) {
                return false;
            }
            set.add(normalized);
        } else {
            set.remove(normalized);
        }
        // apply writes in the background; this is the same routing file that routingPrefs opens.
        context.getSharedPreferences("routing", Context.MODE_PRIVATE).edit().putStringSet("excluded", set).apply();
        return true;
    }

    /** True when the number is excluded, or when it has a note and noted numbers are skipped. */
    public static boolean isSkipped(Context context, String number) {
        boolean skipNotes = routingPrefs(context).getBoolean("skip_notes", false);
        boolean noNote = getLabel(context, number).trim().isEmpty();
        // && binds tighter than ||, so this reads as excluded || (skipNotes && non-blank note).
        // The lookup uses the normalized number, as setExcluded stores it.
        return routingPrefs(context).getStringSet("excluded", Collections.emptySet())
            .contains(normalizePhoneNumber(number)) || skipNotes && !noNote;
    }

    public static synchronized String sampleSummary(DiagnosticsActivity activity, String name) {
        // Samples are read from the local file under "samples_" plus the name.
        JSONArray array = readLocalArray(activity, "samples_".concat(name));
        long[] samples = new long[array.length()];
        for (int index = 0; index < array.length(); index++) {
            // An element that cannot be read as a long becomes -1, so the array keeps the stored
            // length.
            samples[index] = array.optLong(index, -1L);
        }
        return summarizeLatency(samples);
    }

    /** Japanese and English for each Chinese text the screens pass to localize. */
    private static final java.util.HashMap<String, String[]> TEXTS = new java.util.HashMap<>();
    static {
        final String[][] rows = {
            {"系统不支持来电筛查角色", "この端末は着信スクリーニングに対応していません", "This device does not support call screening"},
            {"无法打开授权页面，请从系统设置手动开启。", "許可画面を開けません。システム設定から有効にしてください。", "Cannot open the permission page. Enable it in system settings."},
            {"确认导出", "エクスポートの確認", "Confirm export"},
            {"备份包含号码、时间、备注及设置，未加密。请选择可信的本地位置；文件提供方可能同步到云端。", "バックアップには番号・時刻・メモ・設定が暗号化なしで含まれます。信頼できる保存先を選んでください。クラウドに同期される場合があります。", "The backup holds numbers, times, notes and settings, unencrypted. Choose a trusted local location; the file provider may sync it to the cloud."},
            {"取消", "キャンセル", "Cancel"},
            {"导出备份", "バックアップを書き出す", "Export backup"},
            {"真实来电期间不可模拟", "着信中はシミュレーションできません", "Cannot simulate during a real call"},
            {"确认清除诊断日志？", "診断ログを消去しますか？", "Clear the diagnostic log?"},
            {"清除", "消去", "Clear"},
            {"Google 查询", "Google で検索", "Google search"},
            {"复制号码", "番号をコピー", "Copy number"},
            {"删除最近一条记录", "最新の記録を削除", "Delete latest entry"},
            {"删除此条记录", "この記録を削除", "Delete this entry"},
            {"历史记录", "履歴", "History"},
            {"搜索号码或备注", "番号またはメモを検索", "Search number or note"},
            {"保存的来电", "保存した着信", "Saved calls"},
            {"不同号码", "異なる番号", "Distinct numbers"},
            {"合并相同号码", "同じ番号をまとめる", "Group same numbers"},
            {"没有符合条件的记录", "該当する記録はありません", "No matching entries"},
            {"已清除", "消去しました", "Cleared"},
            {"今天", "今日", "Today"},
            {"昨天", "昨日", "Yesterday"},
            {"来电次数", "着信回数", "Calls"},
            {"系统权限", "システム権限", "System permissions"},
            {"去开启", "有効にする", "Enable"},
            {"全部已授权", "すべて許可済み", "All granted"},
            {"部分未授权", "一部未許可", "Some not granted"},
            {"收起权限详情", "権限の詳細を閉じる", "Hide permission details"},
            {"查看全部权限", "すべての権限を表示", "Show all permissions"},
            {"已授权", "許可済み", "Granted"},
            {"未授权", "未許可", "Not granted"},
            {"备份已导出", "バックアップを書き出しました", "Backup exported"},
            {"文件保存失败", "ファイルを保存できません", "Could not save the file"},
            {"备份已恢复", "バックアップを復元しました", "Backup restored"},
            {"恢复失败，请检查本机数据。", "復元できません。端末のデータを確認してください。", "Restore failed. Check the data on this device."},
            {"已保存", "保存しました", "Saved"},
            {"切换兼容模式", "互換モードの切り替え", "Change compatibility mode"},
            {"增强模式加上厂商及电池设置引导。不自动授权、不常驻。", "強化モードにメーカーと電池設定の案内を加えます。自動許可や常駐はしません。", "Enhanced mode plus vendor and battery setting guides. No automatic permissions, no resident service."},
            {"可选限时锁屏提示。需要电话状态权限；若影响接听请关闭。", "時間制限付きロック画面の案内を選べます。電話状態の権限が必要です。応答の妨げになる場合はオフにしてください。", "Optional timed lock-screen prompt. Needs phone state permission; turn it off if it gets in the way of answering."},
            {"普通悬浮窗、亮屏恢复及通知备用。", "通常のフロート、画面点灯時の再表示と通知の予備。", "Plain overlay, restore on screen on, and notification fallback."},
            {"完成", "完了", "Done"},
            {"智能自动查询", "スマート自動検索", "Smart auto search"},
            {"号码格式无效", "番号の形式が正しくありません", "Invalid number format"},
            {"确定清除全部来电历史？", "着信履歴をすべて消去しますか？", "Clear all call history?"},
            {"恢复此号码的自动查询？", "この番号の自動検索を再開しますか？", "Resume auto search for this number?"},
            {"恢复", "再開", "Resume"},
            {"恢复默认显示设置", "表示設定を初期値に戻す", "Restore display defaults"},
            {"仅恢复悬浮窗和提示显示设置，保留历史、备注、语言及保存期限。", "フロートと案内の表示設定のみを戻し、履歴・メモ・言語・保存期間は残します。", "Only the overlay and prompt display settings are reset; history, notes, language and retention stay."},
            {"未找到浏览器", "ブラウザが見つかりません", "No browser found"},
            {"跟随系统", "システムに従う", "Follow system"},
            {"浅色", "ライト", "Light"},
            {"深色", "ダーク", "Dark"},
            {"界面主题", "テーマ", "Theme"},
            {"天", "日", "days"},
            {"历史保留期限", "履歴の保存期間", "History retention"},
            {"基本设置已完成，可以开始使用。", "基本設定が完了しました。使い始められます。", "Basic setup is done. You can start using the app."},
            {"部分权限尚未开启，可稍后从首页继续设置。", "一部の権限が未設定です。後でホームから続けられます。", "Some permissions are not enabled yet. You can continue later from the home page."},
            {"授权引导", "許可の案内", "Permission guide"},
            {"模拟来电", "着信のシミュレーション", "Simulate call"},
            {"外观与个性化", "外観とカスタマイズ", "Appearance and personalization"},
            {"来电识别", "発信者識別", "Caller ID"},
            {"通知", "通知", "Notifications"},
            {"悬浮窗", "フロート", "Overlay"},
            {"电话状态（可选）", "電話の状態（任意）", "Phone state (optional)"},
            {"允许系统将陌生来电交给本应用识别；不会拦截或录音。", "システムが不明な着信をこのアプリに渡して識別できるようにします。着信拒否や録音はしません。", "Lets the system hand unknown calls to this app for identification; nothing is blocked or recorded."},
            {"允许显示备用查询通知。拒绝后仍可使用已授权的悬浮窗。", "予備の検索通知を表示します。拒否しても許可済みのフロートは使えます。", "Allows the fallback lookup notification. Without it the granted overlay still works."},
            {"若系统未随来电识别自动授权，请在系统列表中选择 CallGuard Lite 并允许显示，返回后自动检查。", "発信者識別とともに許可されない場合は、一覧で CallGuard Lite を選んで表示を許可してください。戻ると自動で確認します。", "If the system did not grant it with caller ID, pick CallGuard Lite in the list and allow it; it is checked again when you return."},
            {"可选：用于接听或挂断后及时关闭查询提示；不读取通讯录。", "任意：応答や終話の後に検索の案内をすぐ閉じるために使います。連絡先は読みません。", "Optional: closes the lookup prompt promptly after answering or hanging up; contacts are not read."},
            {"继续授权", "許可を続ける", "Continue"},
            {"跳过此项", "スキップ", "Skip"},
            {"稍后设置", "後で設定", "Later"},
            {"输入电话号码", "電話番号を入力", "Enter a phone number"},
            {"手动号码查询", "手動で番号を検索", "Manual number lookup"},
            {"已复制", "コピーしました", "Copied"},
            {"无法复制，请重试", "コピーできません。もう一度お試しください", "Could not copy. Try again"},
            {"来电查询备用", "着信検索（予備）", "Call lookup fallback"},
            {"来电快捷查询", "着信クイック検索", "Quick call lookup"},
            {"陌生来电查询", "不明な着信の検索", "Unknown call lookup"},
            {"解锁后查询", "ロック解除後に検索", "Unlock to look up"},
            {"点击查询号码", "タップして番号を検索", "Tap to look up the number"},
            {"模拟来电悬浮窗", "シミュレーションのフロート", "Simulated call overlay"},
            {"来电查询", "着信検索", "Call lookup"},
            {"拖动移动，点击关闭", "ドラッグで移動、タップで閉じる", "Drag to move, tap to close"},
            {"无法打开，请使用通知查询", "開けません。通知から検索してください", "Cannot open. Use the notification to look up"},
            {"未找到可用应用", "使えるアプリがありません", "No app available"},
            {"返回", "戻る", "Back"},
            {"展开详情", "詳細を開く", "Show details"},
            {"备注", "メモ", "Note"},
            {"隐藏前请确认", "非表示の前に確認", "Confirm before hiding"},
            {"如果手机支持后台锁定，建议先在最近任务里锁定 CallGuard Lite，再回来确认。隐藏只会移除任务卡片，不能保证后台常驻。可从桌面图标再次打开，在此关闭隐藏。", "端末が履歴画面でのロックに対応していれば、先に CallGuard Lite をロックしてから確認してください。非表示はタスクカードを消すだけで、常駐は保証しません。ホームのアイコンから開き、ここで非表示を解除できます。", "If your phone can lock apps in recents, lock CallGuard Lite there first, then confirm. Hiding only removes the task card and does not keep the app running. Open it again from the launcher icon to turn hiding off here."},
            {"确认隐藏", "非表示にする", "Hide"},
            {"删除全部号码备注？", "番号のメモをすべて削除しますか？", "Delete all number notes?"},
            {"删除", "削除", "Delete"},
            {"未知号码", "不明な番号", "Unknown number"},
            {"台湾国际号码", "台湾の国際番号", "Taiwan international number"},
            {"中国大陆国际号码", "中国本土の国際番号", "Mainland China international number"},
            {"国际号码", "国際番号", "International number"},
            {"免费拨打号码", "フリーダイヤル", "Toll-free number"},
            {"IP 电话", "IP 電話", "IP phone"},
            {"手机号码", "携帯電話", "Mobile number"},
            {"东京部分地区 · 固定电话", "東京の一部 · 固定電話", "Parts of Tokyo · landline"},
            {"大阪及周边 · 固定电话", "大阪と周辺 · 固定電話", "Osaka area · landline"},
            {"千叶部分地区 · 固定电话", "千葉の一部 · 固定電話", "Parts of Chiba · landline"},
            {"横滨部分地区 · 固定电话", "横浜の一部 · 固定電話", "Parts of Yokohama · landline"},
            {"未分类号码", "未分類の番号", "Unclassified number"},
            {"尚无数据", "データなし", "No data yet"},
            {"最大兼容模式", "最大互換モード", "Maximum compatibility"},
            {"增强兼容模式", "強化互換モード", "Enhanced compatibility"},
            {"轻量模式", "軽量モード", "Light mode"},
            {"文件无效、过大或无法读取；未导入无效数据。", "ファイルが無効、大きすぎる、または読めません。無効なデータは取り込んでいません。", "The file is invalid, too large or unreadable; no invalid data was imported."},
            {"更多操作", "その他の操作", "More actions"},
            {"确认删除此条记录？", "この記録を削除しますか？", "Delete this entry?"},
            {"排除列表已满（200条）", "除外リストがいっぱいです（200件）", "The exclusion list is full (200)"},
            {"锁屏提示时间", "ロック画面の案内時間", "Lock prompt duration"},
            {"已展开", "展開中", "Expanded"},
            {"已收起", "折りたたみ", "Collapsed"},
            {"收起详情", "詳細を閉じる", "Hide details"},
            {"陌生来电助手", "不明な着信のアシスタント", "Unknown caller assistant"},
            {"正常放行来电，按需查询号码。", "着信はそのまま通し、必要なときに番号を検索します。", "Calls ring as usual; look numbers up when you need to."},
            {"最近真实响应", "最近の実着信の応答", "Latest real response"},
            {"最近 Google 跳转", "最近の Google 起動", "Latest Google launch"},
            {"快速授权引导", "クイック許可ガイド", "Quick permission guide"},
            {"最近来电", "最近の着信", "Recent call"},
            {"查询详情", "検索の詳細", "Lookup details"},
            {"快速操作", "クイック操作", "Quick actions"},
            {"手动查询", "手動検索", "Manual lookup"},
            {"输入号码开始查询", "番号を入力して検索", "Enter a number to look it up"},
            {"查看本地来电与备注", "端末の着信とメモを見る", "View local calls and notes"},
            {"测试侧边快捷入口", "サイドのショートカットを試す", "Test the side shortcut"},
            {"一键自检", "ワンタップ自己診断", "Self check"},
            {"状态、速度与日志", "状態・速度・ログ", "Status, speed and log"},
            {"兼容模式", "互換モード", "Compatibility mode"},
            {"仅本地保存 · 无联网权限", "端末内のみに保存 · 通信権限なし", "Stored locally only · no network permission"},
            {"首页", "ホーム", "Home"},
            {"记录", "履歴", "History"},
            {"设置", "設定", "Settings"},
            {"已隐藏最近任务卡片", "履歴画面のカードを隠しました", "Recents card hidden"},
            {"已恢复最近任务卡片", "履歴画面のカードを戻しました", "Recents card restored"},
            {"来电查询已关闭", "着信検索はオフです", "Call lookup is off"},
            {"需要来电识别授权", "発信者識別の許可が必要です", "Caller ID permission needed"},
            {"查询提示不可用", "検索の案内を表示できません", "Lookup prompt unavailable"},
            {"来电识别已就绪", "発信者識別の準備ができました", "Caller ID is ready"},
            {"简体中文", "简体中文", "简体中文"},
            {"仅桌面自动查询", "ホーム画面でのみ自動検索", "Auto search on home screen only"},
            {"开启后，确认桌面时每次符合条件的来电自动向 Google 发送号码。其他应用、锁屏及无法确认时仅保留提示。", "オンにすると、ホーム画面と確認できた時に条件を満たす着信の番号を Google に自動送信します。他のアプリ、ロック画面、確認できない時は案内のみです。", "When on, each matching call sends its number to Google automatically while the home screen is confirmed. In other apps, on the lock screen or when unsure, only the prompt stays."},
            {"使用情况访问已授权", "使用状況へのアクセス許可済み", "Usage access granted"},
            {"开启使用情况访问", "使用状況へのアクセスを有効にする", "Enable usage access"},
            {"仅在来电时检查近期应用切换事件，不保存或上传应用名称。无法保证识别所有多窗口情况。", "着信時のみ最近のアプリ切り替えを確認し、アプリ名は保存も送信もしません。マルチウィンドウはすべて判定できるとは限りません。", "Recent app switches are checked only during a call; app names are neither stored nor uploaded. Not every multi-window case can be told."},
            {"Google 查询优先 Edge", "Google 検索に Edge を優先", "Prefer Edge for Google search"},
            {"未安装 Edge 时使用默认浏览器；不强制小窗，不自动解锁。", "Edge がない場合は既定のブラウザを使います。小窓の強制や自動ロック解除はしません。", "Without Edge the default browser is used; no forced small window, no automatic unlock."},
            {"已备注号码不自动查询", "メモ付きの番号は自動検索しない", "Skip auto search for noted numbers"},
            {"仅影响自动查询，手动查询仍可使用。也可在号码详情中单独排除号码。", "自動検索にのみ影響し、手動検索は使えます。番号の詳細から個別に除外もできます。", "Affects auto search only; manual lookup still works. Numbers can also be excluded one by one in their details."},
            {"仅号码", "番号のみ", "Number only"},
            {"Google 搜索关键词", "Google 検索キーワード", "Google search keywords"},
            {"管理自动查询排除号码", "自動検索の除外番号を管理", "Manage excluded numbers"},
            {"简体中文 · 日本語 · English", "简体中文 · 日本語 · English", "简体中文 · 日本語 · English"},
            {"任意", "任意", "Any"},
            {"需要使用情况访问", "使用状況へのアクセスが必要", "Usage access needed"},
            {"关闭", "オフ", "Off"},
            {"需要处理", "対応が必要", "Needs attention"},
            {"基本可用，建议检查", "おおむね使えます。確認をおすすめします", "Mostly ready; a check is advised"},
            {"当前配置正常", "現在の設定は正常です", "Current setup is fine"},
            {"悬浮窗和通知均不可用", "フロートも通知も使えません", "Neither overlay nor notifications are available"},
            {"悬浮窗未启用或未授权", "フロートがオフか未許可です", "Overlay is off or not granted"},
            {"通知渠道配置不完整", "通知チャンネルの設定が不完全です", "Notification channels are incomplete"},
            {"电话状态权限未开启", "電話状態の権限がオフです", "Phone state permission is off"},
            {"兼容模式需要电话状态权限", "互換モードには電話状態の権限が必要です", "Compatibility mode needs phone state permission"},
            {"锁屏显示尚需实机确认。厂商特殊权限不能自动检测。", "ロック画面表示は実機での確認が必要です。メーカー独自の権限は自動で検出できません。", "Lock-screen display still needs checking on the device. Vendor-specific permissions cannot be detected automatically."},
            {"兼容性与权限中心", "互換性と権限センター", "Compatibility and permission center"},
            {"启用来电查询", "着信検索を有効にする", "Enable call lookup"},
            {"普通通知", "通常の通知", "Standard notification"},
            {"备用通知", "予備の通知", "Fallback notification"},
            {"浏览器可用", "ブラウザを使用可能", "Browser available"},
            {"正常", "正常", "OK"},
            {"未就绪", "未準備", "Not ready"},
            {"状态概览", "状態の概要", "Status overview"},
            {"自检仅验证当前配置，不代表实机来电或后台稳定性测试。", "自己診断は現在の設定のみを確認し、実際の着信やバックグラウンドの安定性は試しません。", "The self check verifies the current setup only; it is not a test of real calls or background stability."},
            {"已豁免", "除外済み", "Exempted"},
            {"检查限制", "制限を確認", "Review limits"},
            {"电池管理设置", "電池の管理設定", "Battery settings"},
            {"诊断日志", "診断ログ", "Diagnostic log"},
            {"主题、悬浮窗与实时预览", "テーマ、フロート、ライブプレビュー", "Theme, overlay and live preview"},
            {"常用设置", "よく使う設定", "Common settings"},
            {"开启后处理陌生来电", "オンにすると不明な着信を処理します", "Handles unknown calls when on"},
            {"启用侧边悬浮窗", "サイドのフロートを有効にする", "Enable side overlay"},
            {"来电时显示侧边查询入口", "着信時にサイドの検索入口を表示", "Show the side lookup entry during calls"},
            {"显示 AI 快捷按钮", "AI ショートカットを表示", "Show AI shortcut button"},
            {"在悬浮窗及通知中提供 AI 入口", "フロートと通知に AI の入口を出します", "Offer AI in the overlay and notification"},
            {"保存真实来电历史", "実着信の履歴を保存", "Save real call history"},
            {"仅在本机保存真实来电", "実着信は端末内のみに保存", "Real calls are stored on this device only"},
            {"在最近任务中隐藏", "履歴画面で隠す", "Hide from recents"},
            {"防止误划关闭。隐藏后仍可从桌面打开。", "誤ってスワイプで閉じるのを防ぎます。隠してもホームから開けます。", "Prevents closing by an accidental swipe. It can still be opened from the launcher."},
            {"语言", "言語", "Language"},
            {"悬浮窗实时预览", "フロートのライブプレビュー", "Live overlay preview"},
            {"仅在当前页面预览，不发通知、不查询号码。", "このページでのプレビューのみで、通知や番号検索はしません。", "Previewed on this page only; no notification, no lookup."},
            {"AI 辅助查询", "AI 支援検索", "AI assisted lookup"},
            {"迷你悬浮窗", "ミニフロート", "Mini overlay"},
            {"仅显示 G 和移动关闭入口，AI 仍可从通知或详情使用。", "G と移動・閉じるのみを表示します。AI は通知や詳細から使えます。", "Shows only G and the move/close handle; AI stays available from the notification or details."},
            {"悬浮窗靠左", "フロートを左に", "Overlay on the left"},
            {"悬浮窗显示个人备注", "フロートに個人メモを表示", "Show personal note in overlay"},
            {"悬浮窗宽度", "フロートの幅", "Overlay width"},
            {"背景不透明度", "背景の不透明度", "Background opacity"},
            {"提示超时", "案内のタイムアウト", "Prompt timeout"},
            {"外观与操作", "外観と操作", "Appearance and controls"},
            {"通知显示号码与备注", "通知に番号とメモを表示", "Show number and note in notification"},
            {"显示号码和备注可能影响隐私。", "番号とメモの表示はプライバシーに影響する場合があります。", "Showing the number and note may affect privacy."},
            {"本地备份与恢复", "ローカルのバックアップと復元", "Local backup and restore"},
            {"清除全部个人备注", "個人メモをすべて消去", "Clear all personal notes"},
            {"隐私与保存", "プライバシーと保存", "Privacy and storage"},
            {"关于与使用帮助", "情報と使い方", "About and help"},
            {"通知详细设置", "通知の詳細設定", "Notification settings"},
            {"应用系统设置", "アプリのシステム設定", "App system settings"},
            {"测试 Google 搜索", "Google 検索を試す", "Test Google search"},
            {"关闭模拟弹窗", "シミュレーションを閉じる", "Close simulation"},
            {"查询打开慢时，可在最近任务中锁定默认浏览器。无需强制后台常驻；系统仍可能回收进程。已保存联系人通常不触发查询。", "検索の起動が遅い場合は、履歴画面で既定のブラウザをロックできます。常駐は不要ですが、システムがプロセスを終了することがあります。保存済みの連絡先では通常検索は起動しません。", "If lookups open slowly, lock the default browser in recents. No resident service is needed; the system may still end the process. Saved contacts usually do not trigger a lookup."},
            {"高级设置", "詳細設定", "Advanced settings"},
            {"不拦截电话，不读取通讯录，不录音，无联网权限。主动查询或明确开启自动查询时才把号码交给外部服务。锁屏及 HyperOS 兼容性需实机验证。", "着信拒否・連絡先の読み取り・録音はせず、通信権限もありません。番号は自分で検索した時か自動検索を有効にした時だけ外部サービスに渡ります。ロック画面と HyperOS の互換性は実機で確認が必要です。", "No call blocking, no contacts, no recording, no network permission. A number goes to an outside service only when you look it up or turn on auto search. Lock screen and HyperOS compatibility need checking on a real device."},
            {"当前页面", "現在のページ", "Current page"},
            {"未选中", "未選択", "Not selected"},
            {"系统未能更改任务卡片，请从桌面重新打开后重试。", "タスクカードを変更できません。ホームから開き直して再試行してください。", "The system could not change the task card. Reopen from the launcher and retry."},
            {"返回接听界面", "通話画面に戻る", "Back to the call screen"},
            {"自动返回", "自動で戻る", "Returning automatically"},
            {"号码类型不代表身份或风险", "番号の種類は身元や危険度を示しません", "A number's type says nothing about identity or risk"},
            {"个人备注", "個人メモ", "Personal note"},
            {"个人备注（客户、营销等）", "個人メモ（取引先、営業など）", "Personal note (client, sales, ...)"},
            {"保存备注（留空删除）", "メモを保存（空欄で削除）", "Save note (empty deletes)"},
            {"此号码不自动查询", "この番号は自動検索しない", "No auto search for this number"},
            {"仅影响自动查询，手动查询仍可使用。", "自動検索にのみ影響し、手動検索は使えます。", "Affects auto search only; manual lookup still works."},
            {"复制后请自行提交，不会自动发送。", "コピー後はご自身で送信してください。自動送信はしません。", "Submit it yourself after copying; nothing is sent automatically."},
            {"复制指令并打开 ChatGPT", "指示をコピーして ChatGPT を開く", "Copy the prompt and open ChatGPT"},
            {"更多搜索", "その他の検索", "More searches"},
            {"骚扰投诉", "迷惑電話の報告", "Nuisance reports"},
            {"复制日志", "ログをコピー", "Copy log"},
            {"分享日志", "ログを共有", "Share log"},
            {"清除日志", "ログを消去", "Clear log"},
            {"限时锁屏提示", "時間制限付きロック画面の案内", "Timed lock prompt"},
            {"权限", "権限", "Permissions"},
            {"电话状态", "電話の状態", "Phone state"},
            {"通知设置", "通知の設定", "Notification settings"},
            {"应用设置", "アプリの設定", "App settings"},
            {"查询提示已失效，请从历史或手动查询", "検索の案内は期限切れです。履歴か手動検索を使ってください", "The lookup prompt has expired; use history or manual lookup"},
            {"不需要注册、广告或付费 API。", "登録・広告・有料 API は不要です。", "No sign-up, ads or paid API."},
            {"使用方法", "使い方", "How to use"},
            {"先授权来电识别。来电时点击 G 打开浏览器，点击 AI 进入辅助查询。", "まず発信者識別を許可します。着信時に G でブラウザを開き、AI で支援検索に進みます。", "First grant caller ID. During a call, tap G to open the browser or AI for assisted lookup."},
            {"版本与隐私", "バージョンとプライバシー", "Version and privacy"},
            {"手动查询或明确开启桌面自动查询时才把号码交给外部服务；本应用不联网。", "番号は手動検索か、ホーム画面の自動検索を有効にした時だけ外部サービスに渡ります。このアプリは通信しません。", "A number goes to an outside service only on manual lookup or when home-screen auto search is on; the app itself has no network access."},
            {"历史和备注仅保存在设备中。清除或卸载可能删除数据。", "履歴とメモは端末内にのみ保存されます。消去やアンインストールでデータが消える場合があります。", "History and notes stay on the device. Clearing or uninstalling may delete them."},
            {"常见问题", "よくある質問", "FAQ"},
            {"已保存联系人、隐藏号码和第三方通话可能不显示查询。", "保存済みの連絡先、非通知、他社アプリの通話では検索が表示されない場合があります。", "Saved contacts, hidden numbers and third-party calls may not show a lookup."},
            {"若锁屏窗口影响接听，请切回轻量模式。", "ロック画面の表示が応答の妨げになる場合は軽量モードに戻してください。", "If the lock-screen window gets in the way of answering, switch back to light mode."},
            {"锁屏与来电提示", "ロック画面と着信の案内", "Lock screen and call prompts"},
            {"更新与反馈", "更新とお問い合わせ", "Updates and feedback"},
            {"打开诊断页，确认内容后手动分享；不会自动上传。", "診断ページを開き、内容を確認してから手動で共有します。自動送信はしません。", "Open the diagnostics page, review it and share it yourself; nothing is uploaded automatically."},
            {"复制", "コピー", "Copy"},
            {"处理中", "処理中", "Working"},
            {"备份包含号码、时间、备注和设置。推荐使用密码加密。请妥善保管密码，忘记后无法找回。", "バックアップには番号・時刻・メモ・設定が含まれます。パスワードでの暗号化をおすすめします。パスワードは忘れると復元できません。", "The backup holds numbers, times, notes and settings. Encrypting with a password is advised; a forgotten password cannot be recovered."},
            {"不会包含诊断日志、系统权限或签名密钥。", "診断ログ、システム権限、署名鍵は含まれません。", "Diagnostic logs, system permissions and signing keys are not included."},
            {"恢复备份", "バックアップを復元", "Restore backup"},
            {"备注数量", "メモの数", "Notes"},
            {"设置项目", "設定項目", "Settings"},
            {"确认恢复", "復元する", "Restore"},
            {"恢复会合并历史和备注（同号码保留本机备注），并覆盖备份中受支持的设置。历史仍受保留期限和200条上限约束。建议先导出当前数据。", "復元は履歴とメモを統合し（同じ番号は端末のメモを残します）、バックアップ内の対応する設定を上書きします。履歴は保存期間と200件の上限に従います。先に現在のデータを書き出すことをおすすめします。", "Restoring merges history and notes (this device's note wins for the same number) and overwrites the supported settings in the backup. History still follows the retention period and the 200-entry limit. Export current data first."},
            {"加密备份", "暗号化バックアップ", "Encrypted backup"},
            {"解密备份", "バックアップを復号", "Decrypt backup"},
        };
        for (final String[] row : rows) TEXTS.put(row[0], new String[]{row[1], row[2]});
    }
}
