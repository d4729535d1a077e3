/*
 * Passes the result of reading a backup file to a BackupResultHolder on the main thread. Kind 0
 * reports a parse result that may be null, and any other kind passes the result on as it is.
 */
package app.ui;



import org.json.JSONObject;

public final class ImportResultNotifier implements Runnable {
    public final int kind;
    public final BackupResultHolder callback;
    public final JSONObject result;
    public ImportResultNotifier(BackupResultHolder callback, JSONObject result, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.result = result;
    }
    @Override
    public final void run() {
        String message;
        switch (kind) {
            case 0: {
                // A null result means the file could not be used, so an error message is sent with
                // it; a non-null result gets an empty message.
                message = result == null ? "文件无效、过大或无法读取；未导入无效数据。" : "";
                callback.deliverResult(message, result, false);
                break;
            }
            default: {
                // BackupWriter uses this branch after a successful decrypt, so no message is sent
                // along with the parsed object.
                callback.deliverResult("", result, false);
                break;
            }
        }
    }
}
