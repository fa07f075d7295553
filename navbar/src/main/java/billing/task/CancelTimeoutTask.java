/*
 * When run, cancels the given Future with interruption if it is neither done nor cancelled, logs a
 * warning and then runs the optional onTimeout callback.
 */
package billing.task;

import android.util.Log;

import java.util.concurrent.Future;

public final class CancelTimeoutTask implements Runnable {
    public final Future future;
    public final Runnable onTimeout;
    public CancelTimeoutTask(Future future, Runnable onTimeout) {
        this.future = future;
        this.onTimeout = onTimeout;
    }

    @Override
    public final void run() {
        Future connectFuture = future;
        // Cancel only while the task is still running.
        if (!connectFuture.isDone() && !connectFuture.isCancelled()) {
            Runnable onTimeout = this.onTimeout;
            connectFuture.cancel(true);
            Log.w("BillingClient", "Async task is taking too long, cancel it!");
            // onTimeout runs only when this task did the cancelling, not when the future had
            // already finished.
            if (onTimeout != null)
                onTimeout.run();
        }
    }
}
