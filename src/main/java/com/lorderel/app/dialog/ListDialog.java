/*
 * Builds and shows a standard alert list of the given choices. It reports the tapped position with
 * its text, or a cancel, to an optional listener.
 */
package com.lorderel.app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A dialog to show list and respond to list selection
 *
 */
public class ListDialog {

	
	//=== LISTENER

	public interface ListDialogListener{

		public void onCancel();

		public void onItemClick(int which, String choice);
	}
	
	
	//=== SHOW/DISMISS
	
	
	public static void show(Activity context, String title, final ListDialogListener listener,
			final String... choices){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		// A null or blank title leaves the dialog without a title.
		if(title != null && title.trim().length()>0)
			builder.setTitle(title);
		
		// which indexes the same array the list shows. With choices "A","B", tapping the second
		// gives (1, "B"). AlertDialog closes itself after an item tap.
		builder.setItems(choices, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(listener != null)
					listener.onItemClick(which, choices[which]);
				
			}
		});
		
		// Only this button reports onCancel; a back press closes the dialog without telling the
		// listener.
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				if(listener != null)
					listener.onCancel();
			}
		});
		
		builder.create().show();
		
	}
	
}
