/*
 * Builds the app's popup dialogs from the ok_dialog and ok_cancel_dialog layouts, and uses
 * ProgressDialog for progress. Each builder drops the platform title bar and makes the window
 * background transparent so the layout supplies the whole look, then fills in the title, message
 * and buttons. The variants differ in whether text comes from resource ids or strings, whether the
 * message is parsed as HTML, and whether the buttons dismiss themselves or call the caller's
 * listener. Every button given a caller's listener carries its dialog as its tag, so that listener
 * can dismiss it through v.getTag().
 */
package com.lorderel.app.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorderel.app.ProgressDialog;
import com.lorderel.app.R;

public class DialogUtil {

	public static String inputText;
	
    public static void showOkDialog(Context context, int titleStringId, String message) {
        final Dialog dialog = new Dialog(context);

        // requestWindowFeature has to come before setContentView, because the window refuses
        // feature requests once content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.ok_dialog);

        TextView titleTxt = (TextView) dialog.findViewById(R.id.title_tv);
        titleTxt.setText(titleStringId);

        TextView messageTxt = (TextView) dialog.findViewById(R.id.message_tv);
        // Messages shorter than three characters become a placeholder, so "" or "OK" shows "There
        // is no data to show!" while "Oops" stays. A null message throws NullPointerException.
        message = message.length() < 3 ? "There is no data to show!" : message;
        // The message is parsed as HTML, so tags such as <b> render and a literal < must be
        // escaped.
        messageTxt.setText(Html.fromHtml(message));

        Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);
        okBtn.setTag(dialog);

        // The button only closes the dialog, and no callback reaches the caller.
        okBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public static void showOkDialog(Context context, int titleStringId, String message, OnClickListener onOkBtnClickListener) {
        final Dialog dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.ok_dialog);

        TextView titleTxt = (TextView) dialog.findViewById(R.id.title_tv);
        titleTxt.setText(titleStringId);

        TextView messageTxt = (TextView) dialog.findViewById(R.id.message_tv);
        // Unlike the three-argument string form, short messages are shown unchanged here.
        messageTxt.setText(Html.fromHtml(message));

        Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);
        okBtn.setTag(dialog);

        // The caller's listener replaces dismissal, so it has to close the dialog itself, for
        // example through the tag set above.
        okBtn.setOnClickListener(onOkBtnClickListener);
        dialog.show();
    }

    public static void showOkDialog(Context context, int titleStringId, String[] listOfTipsText, OnClickListener onOkBtnClickListener) {
    	final Dialog dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.ok_dialog);

        TextView titleTxt = (TextView) dialog.findViewById(R.id.title_tv);
        titleTxt.setText(titleStringId);

        TextView messageTxt = (TextView) dialog.findViewById(R.id.message_tv);
        // The single message view is hidden, and each tip becomes its own row.
        messageTxt.setVisibility(View.GONE);

        LinearLayout listOfTipsTextLl  = (LinearLayout) dialog.findViewById(R.id.listOfMessageTextLl);
        for (int i = 0; i < listOfTipsText.length; i++) {
        	// Passing null as the parent inflates a detached row. findViewById on it finds that
        	// row's own message_tv, not the hidden one in the dialog.
        	View view = LinearLayout.inflate(context, R.layout.message_tv_layout, null); 
        	TextView tipsTv = (TextView) view.findViewById(R.id.message_tv);
        	// Tips are set as plain text, not HTML, and an empty array leaves the list blank.
        	tipsTv.setText(listOfTipsText[i]);
        	listOfTipsTextLl.addView(view);
		}
        
        Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);
        okBtn.setTag(dialog);

        okBtn.setOnClickListener(onOkBtnClickListener);
        dialog.show();
	}


    /**
     * Shows at once. renderOkDialog below builds the same view without showing it.
     */
    public static void showOkDialog(Context context, String title, String message, String btnText, OnClickListener onOkBtnClickListener) {
        final Dialog dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.ok_dialog);

        TextView titleTxt = (TextView) dialog.findViewById(R.id.title_tv);
        TextView messageTxt = (TextView) dialog.findViewById(R.id.message_tv);
        Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);

        // The title and button text are plain strings here, while the message still goes through
        // HTML.
        titleTxt.setText(title);
        messageTxt.setText(Html.fromHtml(message));
        okBtn.setText(btnText);
        okBtn.setTag(dialog);
        okBtn.setOnClickListener(onOkBtnClickListener);
        
        dialog.show();
    }
    
    /**
     * Builds the same dialog as the five-argument showOkDialog but returns it unshown, so the
     * caller decides when to call show and keeps the reference.
     */
    public static Dialog renderOkDialog(Context context, String title, String message, String btnText, OnClickListener onOkBtnClickListener) {
        final Dialog dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.ok_dialog);

        TextView titleTxt = (TextView) dialog.findViewById(R.id.title_tv);
        TextView messageTxt = (TextView) dialog.findViewById(R.id.message_tv);
        Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);

        titleTxt.setText(title);
        messageTxt.setText(Html.fromHtml(message));
        okBtn.setText(btnText);
        okBtn.setTag(dialog);
        okBtn.setOnClickListener(onOkBtnClickListener);
        return dialog;
    }

    public static void showOkDialog(Context context, int titleStringId, int messageStringId) {
        final Dialog dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.ok_dialog);

        TextView titleTxt = (TextView) dialog.findViewById(R.id.title_tv);
        titleTxt.setText(titleStringId);

        TextView messageTxt = (TextView) dialog.findViewById(R.id.message_tv);
        // Resource-id text is set as it is, with no HTML parsing and no short-message check.
        messageTxt.setText(messageStringId);

        Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);
        okBtn.setTag(dialog);

        okBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public static void showOkDialog(Context context, int titleStringId, int messageStringId, OnClickListener onOkBtnClickListener) {
        final Dialog dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.ok_dialog);

        TextView titleTxt = (TextView) dialog.findViewById(R.id.title_tv);
        titleTxt.setText(titleStringId);

        TextView messageTxt = (TextView) dialog.findViewById(R.id.message_tv);
        messageTxt.setText(messageStringId);

        Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);
        okBtn.setTag(dialog);

        // Same as the two-id form, except that the caller's listener must dismiss the dialog.
        okBtn.setOnClickListener(onOkBtnClickListener);
        dialog.show();
    }

    /**
     * Returns the ProgressDialog unshown and set so that an outside tap does not close it. The
     * caller shows and dismisses it.
     */
    public static Dialog createProgressDialog(Context context, int resId) {
        Dialog progressDialog = new ProgressDialog(context);
        progressDialog.setCanceledOnTouchOutside(false);
        return progressDialog;
    }
    /**
     * Built exactly like createProgressDialog.
     */
    public static Dialog createPaginationDialog(Context context, int resId) {
        Dialog progressDialog = new ProgressDialog(context);
        progressDialog.setCanceledOnTouchOutside(false);
        return progressDialog;
    }


    public static void showOkCancelDialog(Context context, int titleStringId, String message, OnClickListener onOkBtnClickListener, OnClickListener onCancelBtnClickListener) {

        final Dialog dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.ok_cancel_dialog);

        TextView titleTxt = (TextView) dialog.findViewById(R.id.title_tv);
        titleTxt.setText(titleStringId);

        TextView messageTxt = (TextView) dialog.findViewById(R.id.message_tv);
        // This message is plain text, not HTML, unlike the string forms of showOkDialog.
        messageTxt.setText(message);

        Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);
        Button cancelBtn = (Button) dialog.findViewById(R.id.cancel_btn);

        // Both buttons carry the dialog as their tag, so each caller listener can close it.
        okBtn.setTag(dialog);
        okBtn.setOnClickListener(onOkBtnClickListener);
        cancelBtn.setTag(dialog);
        cancelBtn.setOnClickListener(onCancelBtnClickListener);
        dialog.show();
    }

    public static void showOkCancelDialog(Context context, int titleStringId, int messageStringId) {
        final Dialog dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.ok_cancel_dialog);

        TextView titleTxt = (TextView) dialog.findViewById(R.id.title_tv);
        titleTxt.setText(titleStringId);

        TextView messageTxt = (TextView) dialog.findViewById(R.id.message_tv);
        messageTxt.setText(messageStringId);

        Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);
        Button cancelBtn = (Button) dialog.findViewById(R.id.cancel_btn);

        okBtn.setTag(dialog);
        // Both buttons only dismiss the dialog, so the caller cannot tell which one was pressed.
        okBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
