/*
 * Background task that does backup file I/O through the ContentResolver, chosen by mode. Mode 0
 * serializes app data with AppUtils.exportBackup and writes it to the uri. It then posts a
 * SaveResultNotifier that reports success only if the write, flush and close all returned
 * normally. Other modes read the file with AppUtils.readLimited. Content starting with a 4-byte
 * magic number is posted unparsed as an ActivityTask; anything else is parsed as JSON and posted
 * through ImportResultNotifier. Every result reaches the main thread through
 * BackupActivity.MAIN_HANDLER.
 */
package app.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.altenex.callguard.BackupActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.json.JSONObject;

public final class BackupIoRunnable implements Runnable {
    public final int mode;
    public final Context context;
    public final Uri uri;
    public final BackupResultHolder result;

    public BackupIoRunnable(Context context, Uri uri, BackupResultHolder result, int mode) {
        this.mode = mode;
        this.context = context;
        this.uri = uri;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                boolean saved = false;
                try {
                    byte[] exportBackup = AppUtils.exportBackup(context);
                    ContentResolver contentResolver = context.getContentResolver();
                    // Mode "wt" truncates the target, so a shorter backup leaves none of a
                    // previous file's trailing bytes behind.
                    OutputStream openOutputStream = contentResolver.openOutputStream(uri, "wt");
                    try {
                        if (openOutputStream == null) {
                            throw new IOException("output");
                        }
                        openOutputStream.write(exportBackup);
                        openOutputStream.flush();
                    } catch (Throwable error) {
                        if (openOutputStream != null) {
                            try {
                                openOutputStream.close();
                            } catch (Throwable closeError) {
                                error.addSuppressed(closeError);
                            }
                        }
                        throw error;
                    }
                    openOutputStream.close();
                    // This line is reached only after close returns without throwing, so a failed
                    // close is also reported as a failed save.
                    saved = true;
                } catch (Exception e) {
                }
                BackupActivity.MAIN_HANDLER.post(new SaveResultNotifier(result, saved, 0));
                return;
            default:
                Handler handler = BackupActivity.MAIN_HANDLER;
                JSONObject parseJsonObject = null;
                try {
                    InputStream openInputStream = context.getContentResolver().openInputStream(uri);
                    boolean hasMagic;
                    try {
                        byte[] readLimited = AppUtils.readLimited(openInputStream);
                        // Files starting with the backup magic header are handed over as raw bytes
                        hasMagic = readLimited.length >= 4 && ByteBuffer.wrap(readLimited).getInt() == 1128746033;
                        if (hasMagic) {
                            handler.post(new ActivityTask(result, readLimited, 3));
                        } else {
                            parseJsonObject = AppUtils.parseJsonObject(readLimited);
                        }
                    } catch (Throwable error) {
                        if (openInputStream != null) {
                            try {
                                openInputStream.close();
                            } catch (Throwable closeError) {
                                error.addSuppressed(closeError);
                            }
                        }
                        throw error;
                    }
                    openInputStream.close();
                    // The magic path has already posted its result, so returning here keeps
                    // ImportResultNotifier from being posted as well.
                    if (hasMagic) {
                        return;
                    }
                } catch (Exception e) {
                }
                // parseJsonObject stays null when opening, reading or parsing threw, and the
                // notifier receives that null.
                handler.post(new ImportResultNotifier(result, parseJsonObject, 0));
                return;
        }
    }
}
