/*
 * Base class for the app's fragments. It forwards progress-dialog and navigation calls to the
 * hosting activity and records whether the fragment has been destroyed. The host type is checked
 * at each call: progress calls go through the cached BaseActivity reference, navigation calls act
 * only when the host is a HomeActivity, and otherwise both do nothing. Subclasses build their
 * header with getABNActionBar in onCreateView; getHeader returns null until that has run.
 */
package com.lorderel.app;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.lorderel.app.util.DialogUtil;

public class BaseFragment extends Fragment implements APIContext {

	private boolean mFinished;
	private Dialog mDialog;
	protected BaseActivity mBaseActivity;
	private Header mHeader;

	public BaseFragment() {
		mFinished = false;
	}

	/// LIFE CYCLE
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFinished = false;
		// This stays null when the host is not a BaseActivity, which turns the three progress
		// methods into no-ops. onDestroy also clears it, so later callbacks reach no activity.
		if (getActivity() instanceof BaseActivity)
			mBaseActivity = (BaseActivity) getActivity();
		else
			mBaseActivity = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mFinished = true;
		mBaseActivity = null;
		dismissLoadingDialog();
	}

	// APIContext
	@Override
	public boolean isFinished() {
		return mFinished;
	}

	@Override
	public void showProgressDialog(String message) {
		if (null != this.mBaseActivity) {
			this.mBaseActivity.showProgressDialog(message);
		}
	}

	public void setProgressMessage(String message) {
		if (null != this.mBaseActivity) {
			this.mBaseActivity.setProgressMessage(message);
		}
	}

	@Override
	public void dismissProgressDialog() {
		if (null != this.mBaseActivity) {
			this.mBaseActivity.dismissProgressDialog();
		}
	}
	
	public void showFragment(String tag) {
		if (getActivity() instanceof HomeActivity)
			(((HomeActivity) getActivity())).showFragment(tag);
	}

	public void showFragment(String tag, Bundle bundle) {
		if (getActivity() instanceof HomeActivity)
			(((HomeActivity) getActivity())).showFragment(tag, bundle);
	}

	public void popFragment() {
		if (getActivity() instanceof HomeActivity) {
			(((HomeActivity) getActivity())).popFragment();
		}
	}

	public void setCurrentTab(int position) {
		if (getActivity() instanceof HomeActivity) {
			// Tab changes are also skipped once onDestroy has marked the fragment finished.
			if (!isFinished()) {
				(((HomeActivity) getActivity())).setCurrentTab(position);
			}
		}
	}
	
	public void showLoadingDialog() {
		// Dismissing first keeps at most one loading dialog tracked in mDialog, so a second call
		// does not leave the earlier dialog on screen.
		dismissLoadingDialog();
		mDialog = DialogUtil.createProgressDialog(getContext(), 0);
		mDialog.show();
	}

	public void dismissLoadingDialog() {
		if (null != mDialog && mDialog.isShowing())
			mDialog.dismiss();
	}
	
	public Header getABNActionBar(View v) {
		if(mHeader != null) mHeader = null;
		// Each call wraps the header layout found inside v in a new Header and replaces the stored
		// one.
		mHeader = new Header(v.findViewById(R.id.hdr_header_rl));
		return mHeader;
	}
	
	public Header getHeader(){
		return mHeader;
	}
}
