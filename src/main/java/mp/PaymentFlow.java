/*
 * Bridges the worker thread and the main thread for one MpActivity: it runs PaymentPrepareTask in
 * place, reads the fetching flag the task may have cleared, and posts onPrepared with that outcome
 * to the main looper.
 */
package mp;

import android.os.Handler;
import android.os.Looper;

/**
 * One payment attempt of an MpActivity, run on a worker thread: prepares it with
 * PaymentPrepareTask, then hands the outcome to the activity on the main thread.
 */
final class PaymentFlow implements Runnable
{
    final MpActivity activity;

    PaymentFlow(final MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The task runs synchronously on this thread, so fetching is final by the next line.
        new PaymentPrepareTask(this).run();
        // The task clears fetching only when the pending payment is already stored.
        final boolean stored = !this.activity.fetching;
        // onPrepared touches dialogs and views, so it is posted to the main looper rather than
        // called from here.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                activity.onPrepared(stored);
            }
        });
    }
}
