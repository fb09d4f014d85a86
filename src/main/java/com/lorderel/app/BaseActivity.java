package com.lorderel.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Base activity class that all activities within this app should extend.  It manages a list of
 * all the different activities that we have.
 */
public class BaseActivity extends AppCompatActivity implements APIContext {
    /**
     * Holds every activity from onCreate until onDestroy. finishAll and areAllFinished read this
     * list.
     */
    private static final List<Activity> ACTIVITIES = new ArrayList<Activity>();
    private Header mHeader;
    private android.app.ProgressDialog mProgressDialog;
    private boolean mFinished = false;

    /**
     * Called when the activity is starting.
     *
     * @param savedInstanceState Bundle object that contains the data most recently supplied in onSaveInstanceState(Bundle).
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFinished = false;
        // Paired with the removal in onDestroy, so the list size equals the number of live
        // activity instances.
        ACTIVITIES.add(this);
    }

    /**
     * The final call you receive before your activity is destroyed. This can happen either because the
     * activity is finishing (someone calls finish() on it), or because the system is temporarily destroying
     * this instance of the activity to save space.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ACTIVITIES.remove(this);
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
            mProgressDialog = null;
        }
        // Marked finished after the dialog is dropped, so late async callbacks skip UI work.
        mFinished = true;
    }

    /**
     * Called when the activity is becoming visible to the user.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Cleared again in onStart, because onStop also sets the flag. "Finished" here means not
        // visible as well as destroyed.
        mFinished = false;
    }

    /**
     * Called when the activity is no longer visible to the user, because another activity has been
     * resumed and is covering this one. This may happen because a new activity is being started, an
     * existing one is being brought in front of this one, or this one is being destroyed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        mFinished = true;
    }

    /**
     * Finishes all of the activities.
     */
    public static void finishAll() {
        for (Activity activity : ACTIVITIES) {
            activity.finish();
        }
    }

    /**
     * Determines whether all of the activities have been finished or not.
     * @return True if all of the activities have been finished and false otherwise.
     */
    public static boolean areAllFinished() {
        return ACTIVITIES.size() == 0;
    }

    /**
     * Indicates whether the activity has been finished or not.  If and when an asynchronous
     * callback comes back on the UI thread, it can use this to decide whether additional operations
     * that manipulate the UI in the activity, for example (displaying the result using a Toast) are valid
     * or not.
     * @return The state of the activity based on the last known Android Lifecycle method that was called
     * (e.g. onCreate(), onStart(), onStop(), and onDestroy()).
     */
    @Override
    public boolean isFinished() {
        return mFinished;
    }

    /**
     * Display a progress dialog with the given message.  The dialog will be closed later when the
     * result of the async operation is processed on the UI thread.
     * @param message Message to be displayed on progress dialog (i.e. "Loading...").
     */
    @Override
    public void showProgressDialog(final String message) {
        // Only one dialog is created. While it shows, a new message is ignored here;
        // setProgressMessage changes the text. One that dismissProgressDialog hid shows again.
        if (mProgressDialog == null) {
            // No title, indeterminate, and not cancelable by the back key.
            mProgressDialog = android.app.ProgressDialog.show(this, null, message, true, false);
            mProgressDialog.setCanceledOnTouchOutside(false);
        } else if (!mProgressDialog.isShowing()) {
            mProgressDialog.setMessage(message);
            mProgressDialog.show();
        }
    }

    /**
     * Sets the progress message to display.
     * @param message Message identifying progress dialog being shown (i.e. "Searching for books...").
     */
    public void setProgressMessage(String message) {
        if (mProgressDialog == null) {
            showProgressDialog(message);
        }
        else {
            mProgressDialog.setMessage(message);
            // Re-shows a dialog that dismissProgressDialog hid, since dismissal keeps the instance
            // for reuse.
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        }
    }

    /**
     * Dismiss the progress dialog that may have been displayed for the async operation.  This will
     * be called when the result of the async operation is processed on the UI thread.
     */
    @Override
    public void dismissProgressDialog() {
        // Dismissal keeps the dialog object. Only onDestroy cancels it and drops the reference.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    public Header getABNActionBar()
    {
        // Created lazily on first use. The layout holding hdr_header_rl must already be set for
        // findViewById to find it.
        if (mHeader == null) {
            mHeader = new Header(findViewById(R.id.hdr_header_rl));
        }

        return mHeader;
    }

    /**
     * Returns the {@link Context} with which the {@link APIContext} is associated.
     *
     * @return Context
     */
    @Override
    public Context getContext() {
        return this;
    }
}
