/*
 * Does the slow part of a backup export or import off the main thread and posts the outcome to
 * BackupActivity.MAIN_HANDLER. For export it encrypts the app's backup data with the password and
 * writes it to the chosen Uri. For import it decrypts the given bytes and parses them as a JSON
 * object. Each branch and each failure posts a different callback runnable, and the password array
 * is wiped at the end in every case.
 */
package app.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.altenex.callguard.BackupActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.json.JSONObject;

public final class BackupWriter implements Runnable {
    public final boolean export;
    public final Context context;
    /**
     * Wiped with NUL characters when run ends, so the caller must not reuse this array afterwards.
     */
    public final char[] password;
    public final Uri uri;
    public final BackupResultHolder callback;
    /**
     * Only read on import, where it holds the encrypted file contents.
     */
    public final byte[] data;
    public final String securityMessage;
    public final String errorMessage;
    public BackupWriter(boolean export, Context context, char[] password, Uri uri, BackupResultHolder callback, byte[] data, String securityMessage, String errorMessage) {
        this.export = export;
        this.context = context;
        this.password = password;
        this.uri = uri;
        this.callback = callback;
        this.data = data;
        this.securityMessage = securityMessage;
        this.errorMessage = errorMessage;
    }

    @Override
    public final void run() {
        Handler handler = BackupActivity.MAIN_HANDLER;
        try {
            if(export) {
                byte[] result = AppUtils.encrypt(AppUtils.exportBackup(context), password);
                // Mode "wt" opens the stream for writing and truncates it, so a shorter backup
                // does not leave old bytes at the end.
                OutputStream out = context.getContentResolver().openOutputStream(uri, "wt");
                try {
                    if(out == null) throw new IOException();
                    out.write(result);
                    out.flush();
                } catch(Throwable error) {
                    if(out != null) {
                        try {
                            out.close();
                        } catch(Throwable closeError) {
                            error.addSuppressed(closeError);
                        }
                    }
                    throw error;
                }
                // A failure in this close is caught below like any other exception, so success is
                // reported only after the file is fully closed.
                out.close();
                ActivityAction finishTask = new ActivityAction(callback, 0);
                handler.post(finishTask);
            } else {
                byte[] decrypted = AppUtils.decryptBackup(data, password);
                JSONObject securityText = AppUtils.parseJsonObject(decrypted);
                // Kind 1 hands the parsed object to the callback with an empty message.
                ImportResultNotifier notify = new ImportResultNotifier(callback, securityText, 1);
                handler.post(notify);
            }
        } catch(SecurityException localSecurityException) {
            ActivityTask message = new ActivityTask(callback, securityMessage, 4);
            handler.post(message);
        } catch(Exception localException) {
            BackupErrorRunnable errorTask = new BackupErrorRunnable(callback, export, errorMessage);
            handler.post(errorTask);
        } finally {
            // Clears the password whether the operation succeeded or failed.
            Arrays.fill(password, '\0');
        }
    }
}
