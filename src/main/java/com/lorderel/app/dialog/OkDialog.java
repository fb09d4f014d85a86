/*
 * Shows a message dialog with a single tappable area. The constructors inflate the fixed
 * ok_message_dialog layout and wire that area. A tap reports index 1 to an optional listener, then
 * closes the dialog.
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

public class OkDialog extends Dialog implements android.view.View.OnClickListener {


    private LinearLayout ok;

    private OnItemSelectionListener selectionListener;

    public OkDialog(Context context) {
        super(context);
        initDialog(context);
    }

    public OkDialog(Context context, int theme) {
        super(context, theme);
        initDialog(context);
    }

    protected OkDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initDialog(context);
    }

    /**
     * Initialize dialog
     *
     * @param context
     */
    private void initDialog(Context context) {
        // Window features must be requested before setContentView adds content, or Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.ok_message_dialog);

        // The single button has the id cancel_ll in this layout, which is why onClick matches that
        // id.
        ok = (LinearLayout) findViewById(R.id.cancel_ll);
        ok.setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {

        // The listener runs before dismiss, while the dialog is still showing. A back press or
        // outside touch closes the dialog without calling it.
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

    public interface OnItemSelectionListener {
        public void onItemSelected(int index);
    }

    /**
     * Can be set before or after show, because onClick reads the field at tap time. With null,
     * taps only close the dialog.
     */
    public void setOnItemSelectionListener(OnItemSelectionListener l) {
        this.selectionListener = l;
    }
}
