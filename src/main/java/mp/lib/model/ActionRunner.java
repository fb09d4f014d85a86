/*
 * Drives one purchase through the service's steps on whatever thread calls run. cancel may be
 * called from another thread. It sets a flag that the loops check before each step, and it aborts
 * the action held in current. All steps write into the same Purchase2, and the callback sees its
 * final state.
 */
package mp.lib.model;

import java.util.Map;

import mp.lib.ServiceException;

/**
 * Runs the actions of a service for one purchase on the calling thread: the ccb action when the
 * effective mode is 4, otherwise the queued dcb actions in order. After each action, the next
 * action its response named runs. A failed step ends the run with billing status 3.
 */
public final class ActionRunner implements Runnable {
    /**
     * Told once when the run ends, on the runner's thread.
     */
    public interface Callback {
        void onFinished(Purchase2 purchase);
    }

    private final Service2 service;
    private final Purchase2 purchase;
    private final Map data;
    private final Callback callback;
    /**
     * Volatile so that cancel, on another thread, sees the action that is running.
     */
    private volatile Action current;
    private volatile boolean cancelled;

    public ActionRunner(Service2 service, Purchase2 purchase, Map data, Callback callback) {
        this.service = service;
        this.purchase = purchase;
        this.data = data;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            if (service.getEffectiveDcbMode() == 4) {
                runChain(service.getCcbAction());
            } else {
                Action a;
                // The flag is checked before each queued action, and runChain checks it again
                // before each link of the chain.
                while (!cancelled && (a = service.pollDcbAction()) != null) {
                    runChain(a);
                }
            }
        } catch (ServiceException e) {
            // The exception stops every remaining action and chain, not only the failing one.
            purchase.setBillingStatus(3);
        }
        if (cancelled) {
            // Cancellation overrides any status a step or the failure path set, including 2 and 3.
            purchase.setBillingStatus(0);
        }
        callback.onFinished(purchase);
    }

    private void runChain(Action a) throws ServiceException {
        while (a != null && !cancelled) {
            current = a;
            a.execute(service, purchase, data, callback);
            // Only an HttpRequest can name a following step; any other action ends its chain.
            a = a instanceof HttpRequest ? ((HttpRequest) a).getNextAction() : null;
        }
        current = null;
    }

    /**
     * Stops the run: the running action is cancelled and no further one starts.
     */
    public final void cancel() {
        cancelled = true;
        Action a = current;
        if (a != null) {
            a.cancel();
        }
    }
}
