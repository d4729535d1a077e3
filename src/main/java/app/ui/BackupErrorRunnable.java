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
        BackupResultHolder backupResultHolder = this.result;
        boolean z = this.failed;
        String str = this.message;
        if (z) {
            str = "文件保存失败";
        }
        backupResultHolder.deliverResult(str, null, false);
    }
}
