package com.lorderel.app;

import android.content.Context;

/**
 * Interface for classes that can initiate asynchronous API calls.
 */
public interface APIContext {
    /**
     * Indicates whether the context in which the API call was initiated is finished or not.  If and when the
     * API call completes back on the UI thread, it can use this to decide whether additional operations
     * that manipulate the UI in the context, for example (displaying the result using a Toast) are valid
     * or not.
     * @return True if the context within which the API call was initiated is finished.
     */
    boolean isFinished();

    /**
     * Display a progress dialog with the given message.  The dialog will be closed later when the
     * result of the async operation is processed on the UI thread.
     * @param message Message to be displayed on progress dialog (i.e. "Loading...").
     */
    void showProgressDialog(String message);

    /**
     * Dismiss the progress dialog that may have been displayed for the async operation.  This will
     * be called when the result of the async operation is processed on the UI thread.
     */
    void dismissProgressDialog();

    /**
     * Returns the {@link Context} with which the {@link APIContext} is associated.
     * @return Context
     */
    Context getContext();
}
