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
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Process;
import com.altenex.callguard.QueryActivity;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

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
        Intent search = QueryActivity.buildSearchIntent(appendSpamLabel(template, text));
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
        long[] samples = Arrays.stream(values).filter(new SampleFilter()).sorted().toArray();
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

}
