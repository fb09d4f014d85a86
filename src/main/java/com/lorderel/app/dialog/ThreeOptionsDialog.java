/*
 * Shows a title and three tappable options, with their texts taken from string resources. Tapping
 * an option reports its zero-based position to an optional listener and then closes the dialog.
 * The constructor inflates the layout and wires the option views. setText then supplies all four
 * strings, which otherwise come only from the layout.
 */
package com.lorderel.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lorderel.app.R;

public class ThreeOptionsDialog extends Dialog implements android.view.View.OnClickListener{
	
	private OnItemSelectionListener selectionListener;
	
	private TextView titleTv, option1Tv, option2Tv, option3Tv;

	public ThreeOptionsDialog(Context context) {
		super(context);
		initDialog(context);
	}

	public ThreeOptionsDialog(Context context, int theme) {
		super(context, theme);
		initDialog(context);
	}

	protected ThreeOptionsDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initDialog(context);
	}
	
	/**
	 * Initialize dialog
	 * @param context
	 */
	private void initDialog(Context context){
		// requestFeature must run before setContentView, because Android rejects features once
		// content exists.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.threee_options_dialog);
		
		titleTv = (TextView)findViewById(R.id.title_tv);
		option1Tv = (TextView)findViewById(R.id.option_1_tv);
		option2Tv = (TextView)findViewById(R.id.option_2_tv);
		option3Tv = (TextView)findViewById(R.id.option_3_tv);
		
		// The title view gets no listener, so only the three options respond to taps.
		option1Tv.setOnClickListener(this);
		option2Tv.setOnClickListener(this);
		option3Tv.setOnClickListener(this);
		

	}
	
	/**
	 * Every argument must be an existing string resource. TextView.setText(int) throws
	 * Resources.NotFoundException for an unknown id, so 0 cannot be used to skip a line.
	 */
	public void setText(int titleRes, int option1Res, int option2Res, int option3Res){
		titleTv.setText(titleRes);
		option1Tv.setText(option1Res);
		option2Tv.setText(option2Res);
		option3Tv.setText(option3Res);
	}

	@Override
	public void onClick(View v) {
		// option_1_tv reports 0, option_2_tv reports 1 and option_3_tv reports 2. Each branch
		// notifies before dismissing. Closing by back press or an outside touch notifies nobody.
		switch (v.getId()) {
		case R.id.option_1_tv: 
	          if (selectionListener != null) selectionListener.onItemSelected(0);
	          dismiss();
			break;
		case R.id.option_2_tv: 
	          if (selectionListener != null) selectionListener.onItemSelected(1);
	          dismiss();
			break;
		case R.id.option_3_tv: 
	          if (selectionListener != null) selectionListener.onItemSelected(2);
	          dismiss();
			break;

		}
		
	}
	
	
	//=== ONITEMSELECTIONLISTENER
	
	public interface OnItemSelectionListener{
		public void onItemSelected(int index);
	}
	
	/**
	 * Read at tap time, so it may be set after the dialog is shown. null makes taps only close the
	 * dialog.
	 */
	public void setOnItemSelectionListener(OnItemSelectionListener l){
		this.selectionListener = l;
	}
}
