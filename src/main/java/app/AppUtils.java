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
package app;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.altenex.callguard.DiagnosticsActivity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Settings, history, backup import, encryption and call-routing helpers. */
public abstract class AppUtils {
    /**
     * Seven boolean setting names, matching the seven values in booleanDefaults by count.
     */
    public static final String[] settingKeys = {
        "enabled", "history", "overlay_enabled", "ai_enabled", "overlay_label",
        "notification_details", "left"
    };
    /**
     * Four numeric setting names, matching the four values in numericDefaults by count.
     */
    public static final String[] numericSettingKeys = {
        "retention_days", "overlay_width", "overlay_alpha", "timeout_seconds"
    };
    public static final boolean[] booleanDefaults = {true, true, true, true, true, false, false};
    public static final int[] numericDefaults = {30, 64, 94, 60};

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
        // Samples pass through SampleFilter before sorting, so the rank is taken over the accepted
        // values only.
        long[] sorted = Arrays.stream(samples).filter(new SampleFilter()).sorted().toArray();
        if (sorted.length != 0 && percent >= 1 && percent <= 100) {
            // Nearest rank, ceil(n * percent / 100) - 1, done with integer division and +99. With
            // five samples, 50 gives (250 + 99) / 100 = 3, index 2. 100 gives index 4 and 1 gives
            // index 0. The long product avoids int overflow.
            return sorted[(int) (((long) sorted.length * percent + 99L) / 100L) - 1];
        }
        return -1L;
    }

    public static SharedPreferences routingPrefs(Context context) {
        return context.getSharedPreferences("routing", 0);
    }

    /** Builds the research prompt for a number in the user's language. */
    public static String buildResearchPrompt(Context context, String number) {
        // Only ja and zh get their own text; every other language value gets the English prompt.
        String language = getLanguage(context);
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
            return new JSONArray(context.getSharedPreferences("local", 0).getString(key, "[]"));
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
        if (!context.getSharedPreferences("settings", 0).getBoolean("history", true)) {
            return false;
        }
        JSONArray history = loadHistory(context);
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
            saveLocalArray(context, "history", updated);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public static Registration registerCallStateCallback(TelephonyManager manager, Context context, int id,
            CallStateListener listener) {
        // 0 is PackageManager.PERMISSION_GRANTED; without READ_PHONE_STATE a SecurityException is
        // thrown before registration is attempted.
        if (context.checkSelfPermission("android.permission.READ_PHONE_STATE") != 0) {
            throw new SecurityException("Phone state permission unavailable");
        }
        CallStateCallback callback = new CallStateCallback(listener, id);
        // Callbacks are delivered on the main thread through the context's main executor.
        manager.registerTelephonyCallback(context.getMainExecutor(), callback);
        return new Registration(manager, callback, 6);
    }

    /** Merges a validated backup into labels, settings and history; restores the old state on failure. */
    public static void importBackup(Context context, JSONObject root) throws IOException, JSONException {
        // parseBackup runs before the lock is taken, so an invalid backup fails without touching
        // storage.
        JSONBundle bundle = parseBackup(root);
        synchronized (AppUtils.class) {
            SharedPreferences settings = context.getSharedPreferences("settings", 0);
            SharedPreferences labels = context.getSharedPreferences("labels", 0);
            SharedPreferences local = context.getSharedPreferences("local", 0);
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
        int days = context.getSharedPreferences("settings", 0).getInt("retention_days", 30);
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
        byte[] body = applyCipher(1, header, data, 0, password);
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
        context.getSharedPreferences("routing", 0).edit().putStringSet("excluded", set).apply();
        return true;
    }

    /** True when the number is excluded, or when it has a note and noted numbers are skipped. */
    public static boolean isSkipped(Context context, String number) {
        boolean skipNotes = routingPrefs(context).getBoolean("skip_notes", false);
        boolean noNote = getNote(context, number).trim().isEmpty();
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
        return summarizeSamples(samples);
    }
}
