/*
 * Asks the user to confirm deleting the account, using two tappable areas. A tap reports the
 * choice through an optional listener and then closes the dialog. Delete reports index 0 and
 * cancel reports index 1. Without a listener, a tap only closes the dialog.
 */
package com.lorderel.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.lorderel.app.R;

public class DeleteAccountWarningDialog extends Dialog implements android.view.View.OnClickListener{
	
	
	
	private LinearLayout deleteAccount;
	private LinearLayout cancel;
    private OnItemSelectionListener selectionListener;

	public DeleteAccountWarningDialog(Context context) {
		super(context);
		initDialog(context);
	}

	public DeleteAccountWarningDialog(Context context, int theme) {
		super(context, theme);
		initDialog(context);
	}

	protected DeleteAccountWarningDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initDialog(context);
	}
	
	/**
	 * Initialize dialog
	 * @param context
	 */
	private void initDialog(Context context){
		// The feature must be requested before setContentView adds content, or Android throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.delete_account_warning_dialog);
		
		deleteAccount = (LinearLayout)findViewById(R.id.delete_account_ll);
		cancel = (LinearLayout)findViewById(R.id.cancel_ll);
		deleteAccount.setOnClickListener(this);
		cancel.setOnClickListener(this);
		

	}

	@Override
	public void onClick(View v) {
		// Each branch notifies the listener before dismissing, so the listener runs while the
		// dialog is still showing. Closing by back press or an outside touch reaches neither
		// branch and reports nothing.
		switch (v.getId()) {
		case R.id.cancel_ll: 
	          if (selectionListener != null) selectionListener.onItemSelected(1);
	          dismiss();
			break;			
		case R.id.delete_account_ll: 
	          if (selectionListener != null) selectionListener.onItemSelected(0);
	          dismiss();			
	        break;
		}
		
	}
	
	
	//=== ONITEMSELECTIONLISTENER
	
	public interface OnItemSelectionListener{
		public void onItemSelected(int index);
	}
	
	/**
	 * Can be set any time before a tap, because onClick reads the field when the tap happens.
	 */
	public void setOnItemSelectionListener(OnItemSelectionListener l){
		this.selectionListener = l;
	}
}
