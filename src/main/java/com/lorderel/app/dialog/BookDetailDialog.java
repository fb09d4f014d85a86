/*
 * Shows a popup with one rental book's details. A constructor builds an untitled window with a
 * transparent background and looks up its views once. setDetails then fills the texts from a
 * RentalBook and collapses each row whose text came out empty. The layout's button only closes the
 * dialog.
 */
package com.lorderel.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lorderel.app.Config;
import com.lorderel.app.R;
import com.lorderel.app.model.RentalBook;
import com.lorderel.app.util.Constants;
import com.lorderel.app.util.ViewUtil;

public class BookDetailDialog extends Dialog implements android.view.View.OnClickListener {

	/**
	 * Value views filled by setDetails; titleTv is looked up but never written, so it keeps the
	 * layout's text.
	 */
	TextView titleTv;
	TextView authorTv;
	TextView narratorTv;
	TextView abridgedTv;
	TextView publishedTv;
	TextView seriesTv;
	TextView synopsisTv;
	/**
	 * Label shown beside the length value, not the value itself.
	 */
	TextView abridgedTxtTv;

	/**
	 * Rows wrapping the value views, collapsed by setDetails when their value is empty.
	 */
	TableRow authorTr;
	TableRow narratorTr;
	TableRow abridgedTr;
	TableRow publishedTr;
	TableRow seriesTr;
	LinearLayout synopsisLl;

	public BookDetailDialog(Context context) {
		super(context);
		initDialog(context);
	}

	public BookDetailDialog(Context context, int theme) {
		super(context, theme);
		initDialog(context);
	}

	protected BookDetailDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initDialog(context);
	}
	
	/**
	 * Initialize dialog
	 * @param context
	 */
	private void initDialog(Context context){
		// requestFeature must come before setContentView, because Android rejects window features
		// once content is added.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.book_detail_dialog);
		
		// These lookups must follow setContentView; before it, findViewById has no views to search
		// and returns null.
		titleTv = (TextView)findViewById(R.id.title_tv);
		authorTv = (TextView)findViewById(R.id.author_mylib_tv);
		narratorTv = (TextView)findViewById(R.id.narrator_mylib_tv);
		abridgedTv = (TextView)findViewById(R.id.abriadged_mylib_tv);
		publishedTv = (TextView)findViewById(R.id.published_mylib_tv);
		seriesTv = (TextView)findViewById(R.id.series_mylib_tv);
		synopsisTv = (TextView)findViewById(R.id.synopsis_mylib_tv);
		abridgedTxtTv = (TextView)findViewById(R.id.abriadged_txt_tv);
		
		authorTr = (TableRow)findViewById(R.id.author_tr);
		narratorTr = (TableRow)findViewById(R.id.narrator_tr);
		abridgedTr = (TableRow)findViewById(R.id.length_tr);
		publishedTr = (TableRow)findViewById(R.id.published_tr);
		seriesTr = (TableRow)findViewById(R.id.series_tr);
		synopsisLl = (LinearLayout)findViewById(R.id.synopsis_ll);
		
		((Button)findViewById(R.id.edit_biil_info_btn)).setOnClickListener(this);
		
	}

	//=== PUBLIC INTERFACE
	
	public void setDetails(RentalBook b){
		authorTv.setText(b.author);
		narratorTv.setText(b.narrator);
		
		// The lender app shows a fixed length label; otherwise the label says whether the book has
		// an unabridged edition.
		if (Config.isLenderApp())
			abridgedTxtTv.setText(R.string.length);
		else
			abridgedTxtTv.setText(b.hasUnabridged() ? R.string.Unabridged : R.string.Abridged); 
		
		// A ubr_length longer than 12 characters is shown; anything shorter falls back to
		// abr_length, and stripLengthPrefix trims the chosen value.
		abridgedTv.setText(b.stripLengthPrefix(b.ubr_length.length() > 12 ? b.ubr_length :  b.abr_length));
		// Reformats the published date from the month/day/year pattern to the full month name and
		// year pattern.
		publishedTv.setText(Constants.changeDateFormat("MM/dd/yyyy", "MMMM yyyy", b.published_string));

		// A series of one character or less counts as none. A non-blank number is appended, so
		// series "Dune" with number "2" shows "Dune #2".
		if (b.series.trim().length() > 1){
			if (b.nowithinseries.trim().length()<1){
				seriesTv.setText(b.series.trim());
			}else{
				seriesTv.setText(b.series.trim() + " #" + b.nowithinseries.trim());
			}
		}else{
			seriesTv.setText(null);
		}

		// If the truncated synopsis is exactly 300 characters, an ellipsis is added. fromHtml
		// renders any markup in it.
		String strSyn = ViewUtil.truncate(b.synopsis, 300);
		if (strSyn.length() == 300) strSyn+="...";
		
		synopsisTv.setText((strSyn == null) 
			?
			"" : Html.fromHtml(strSyn));
		
		// Visibility is decided from the texts just set, so these lines must stay after the
		// setText calls above.
		authorTr.setVisibility(authorTv.getText().length() == 0 ? View.GONE : View.VISIBLE);
		narratorTr.setVisibility(narratorTv.getText().length() == 0 ? View.GONE : View.VISIBLE);
		abridgedTr.setVisibility(abridgedTv.getText().length() == 0 ? View.GONE : View.VISIBLE);
		publishedTr.setVisibility(publishedTv.getText().length() == 0 ? View.GONE : View.VISIBLE);
		seriesTr.setVisibility(seriesTv.getText().length() == 0 ? View.GONE : View.VISIBLE);
		synopsisLl.setVisibility(synopsisTv.getText().length() == 0 ? View.GONE : View.VISIBLE);
		
		// For this EAN prefix only the two value views are hidden. Their rows keep the visibility
		// chosen above.
		if (b.ean.startsWith("971")){
			narratorTv.setVisibility(View.GONE);
			publishedTv.setVisibility(View.GONE);
		}
		
	}

	@Override
	public void onClick(View v) {
		// Only this button is registered, and it simply closes the dialog.
		if(v.getId()==R.id.edit_biil_info_btn)
			dismiss();
	}

}
