/*
 * Wraps an AlertDialog with a message, a positive button and a Cancel button. The constructors
 * store the context and up to two optional listeners. Each call to show builds and shows a new
 * dialog from them.
 */
package com.lorderel.app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lorderel.app.R;

public class OKCancelDialog {

	
	public interface OKListener{
		public void onOKClick();
	}
	
	public interface CancelListener{
		public void onCancelClick();
	}
	
	private Context context;
	
	private OKListener okListener;
	private CancelListener cancelListener;
	
	public OKCancelDialog(Context context) {
		this.context = context;
	}
	
	public OKCancelDialog(Context context, OKListener listener) {
		this.context = context;
		this.okListener = listener;
	}
	
	public OKCancelDialog(Context context, OKListener okListener, CancelListener cancelListener) {
		this.context = context;
		this.okListener = okListener;
		this.cancelListener = cancelListener;
	}
	
	public void show(int title, String message, int positiveTextId){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
        
        // 0 is not a valid resource id, so it means no title.
        if (title != 0)
        	builder.setTitle(title);
        
        // A positiveTextId of 0 falls back to the OK string, so show(0, msg, 0) gives an untitled
        // OK/Cancel prompt.
        builder.setMessage(message)
                .setPositiveButton(positiveTextId==0?R.string.OK:positiveTextId, new DialogInterface.OnClickListener() {
                    
                	public void onClick(DialogInterface dialog, int id) {
                         // Each button cancels the dialog before calling its listener, and a
                         // missing listener just closes it. A back press calls neither listener.
                         dialog.cancel();
                         
                         if (okListener != null)
                        	okListener.onOKClick();
                    }
                });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            
        	public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                
                if (cancelListener != null)
                	cancelListener.onCancelClick();
            }
        });

        //finally create and show the dialog
        builder.create().show();
		
	}
	
}
