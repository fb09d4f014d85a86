/*
 * The contract every payment step keeps: ActionRunner reads the next step right after execute
 * returns, so execute must finish the step before it returns.
 */
package mp.lib.model;

import android.os.Bundle;

import java.util.Map;

import mp.lib.ServiceException;

/**
 * One step of a payment. Actions are queued in a {@link Service2}, written to and restored from
 * bundles, and run one after another by an {@link ActionRunner}.
 */
public interface Action {
    String getName();

    Bundle toBundle();

    void addParam(Param p);

    /**
     * Runs the step for the purchase. data holds extra String params that fill declared params
     * still empty.
     */
    void execute(Service2 s, Purchase2 p, Map data, ActionRunner.Callback cb) throws ServiceException;

    /**
     * Aborts the step while it runs.
     */
    void cancel();
}
