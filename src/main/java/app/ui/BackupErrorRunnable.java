/*
 * Runnable that reports a finished backup step with no parsed data to a BackupResultHolder. When
 * failed is true, the given message is replaced by a fixed save-failure text. In both cases
 * deliverResult receives a null JSON object and a false failure flag.
 */
package app.ui;



public final class BackupErrorRunnable implements Runnable {
    public final BackupResultHolder result;
    public final boolean failed;
    public final String message;

    public BackupErrorRunnable(BackupResultHolder result, boolean failed, String message) {
        this.result = result;
        this.failed = failed;
        this.message = message;
    }

    @Override
    public final void run() {
        String text = message;
        if (failed) {
            text = "文件保存失败";
        }
        result.deliverResult(text, null, false);
    }
}
