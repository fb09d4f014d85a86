/*
 * Wraps a header made of one title TextView and one Button, looked up by id in an Activity or
 * inside a given View, so callers can set click listeners, texts and button visibility on it;
 * passing RES_NONE or a null string hides that element instead of giving it text.
 */
package com.lorderel.app.handler;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.lorderel.app.R;

public class HeaderLayout {

	private TextView headerTitleTv;
	private Button headerBtn;

	/**
	 * The context must be an Activity, since anything else fails the cast.
	 */
	public HeaderLayout(Context context) {
		Activity activity = (Activity) context;
		headerTitleTv = (TextView) activity.findViewById(R.id.header_title_tv);
		headerBtn = (Button) activity.findViewById(R.id.header_buton_tv);
	}

	public HeaderLayout(View view) {
		headerTitleTv = (TextView) view.findViewById(R.id.header_title_tv);
		headerBtn = (Button) view.findViewById(R.id.header_buton_tv);
	}

	/**
	 * A null listener is skipped, which leaves any earlier listener on that view in place.
	 */
	public void setListeners(OnClickListener headerTitleTvLis,
							 OnClickListener headerBtnLis) {
		if (headerTitleTvLis != null) {
			headerTitleTv.setOnClickListener(headerTitleTvLis);
		}
		if (headerBtnLis != null) {
			headerBtn.setOnClickListener(headerBtnLis);
		}
	}

	/**
	 * setText does not restore visibility, so an element hidden here stays hidden after later
	 * calls with real text; only the button can be shown again, through setHeaderButtonVisibility.
	 */
	public void setTextResource(int headerTitleTextId, int headerBtnTextId) {
		if (headerTitleTextId != RES_NONE) {
			headerTitleTv.setText(headerTitleTextId);
		} else {
			headerTitleTv.setVisibility(View.GONE);
		}
		if (headerBtnTextId != RES_NONE) {
			headerBtn.setText(headerBtnTextId);
		} else {
			headerBtn.setVisibility(View.GONE);
		}
	}

	public void setTextResource(String headerTitleTvText,
							   String headerBtnText) {
		if (headerTitleTvText != null) {
			headerTitleTv.setText(headerTitleTvText);
		} else {
			headerTitleTv.setVisibility(View.GONE);
		}
		if (headerBtnText != null) {
			headerBtn.setText(headerBtnText);
		} else {
			headerBtn.setVisibility(View.GONE);
		}
	}

	public void setHeaderButtonVisibility(boolean isvisible) {

		if (isvisible) {
			headerBtn.setVisibility(View.VISIBLE);

		} else {
			headerBtn.setVisibility(View.GONE);
		}
	}

	public static final int RES_NONE = -1;
}
