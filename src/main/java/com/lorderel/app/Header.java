/*
 * Controls a header view made of a left icon, left text, a title, three right icons, right text
 * and a search field. Its setters return this so calls can be chained. Each setter shows its child
 * view when given a positive resource id and hides it when given 0. The title setters hide the
 * other children first (setTitle(int) keeps the left text), so in a chain they must come before
 * the left and right setters. showSearchViews switches to a search mode that hides the icons and
 * title, runs searches as the user types, and restores the saved visibilities when its right-hand
 * text is tapped.
 */
package com.lorderel.app;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class Header {
	
	public interface SearchListener {
		void onSearch(String searchText, boolean isFromActionSearchButton);
	}
	
	private View mContainer;
	private ImageView mLeftIv, mRightIv, mMiddleRightIv, mExtraRightIv;
	private TextView mTitleTv, mLeftTv, mRightTv;
	private EditText mSearchEt;
	private int mLeft, mTitle, mRight, mExtraRight;
	private TextWatcher mTextWatcher;
	private Handler mHandler;
	private Runnable mRunnable;
	private View.OnClickListener mOnClickListener;
	private TextView.OnEditorActionListener mOnEditorActionListener;
	
	/**
	 * Every child starts hidden, so only what the setters ask for appears.
	 */
	public Header(View container) {
		mContainer = container;
		mLeftIv = (ImageView) mContainer.findViewById(R.id.hdr_left_iv);
		mLeftTv = (TextView) mContainer.findViewById(R.id.hdr_left_tv);
		mTitleTv = (TextView) mContainer.findViewById(R.id.hdr_title_tv);
		
		mRightIv = (ImageView) mContainer.findViewById(R.id.hdr_right_iv);
		mMiddleRightIv = (ImageView) mContainer.findViewById(R.id.hdr_mdl_right_iv);
		mExtraRightIv = (ImageView) mContainer.findViewById(R.id.hdr_extra_right_iv);
		
		mRightTv = (TextView) mContainer.findViewById(R.id.hdr_right_tv);
		mSearchEt = (EditText) mContainer.findViewById(R.id.hdr_search_et);
		setVisibility(View.GONE, mLeftIv, mLeftTv, mTitleTv, mRightIv, mMiddleRightIv, mExtraRightIv, mRightTv, mSearchEt);
	}
	
	/**
	 * Shows or hides the whole container, while the children keep their own visibility.
	 */
	public Header setVisibility(int visibility) {
		mContainer.setVisibility(visibility);
		return this;
	}
	
	private void setVisibility(int visibility, View...views) {
		for(View view : views) {
			view.setVisibility(visibility);
		}
	}
	
	private void setText(TextView tv, int textId, View.OnClickListener listener) {
		// A non-positive id hides the view and drops its listener, so the hidden view keeps no old
		// click handler.
		if(textId > 0) {
			tv.setText(textId);
			tv.setVisibility(View.VISIBLE);
			tv.setOnClickListener(listener);
		} else {
			tv.setVisibility(View.GONE);
			tv.setOnClickListener(null);
		}
	}

	private void setImage(ImageView iv, int iconId, View.OnClickListener listener) {
		if(iconId > 0) {
			iv.setImageResource(iconId);
			iv.setVisibility(View.VISIBLE);
			iv.setOnClickListener(listener);
		} else {
			iv.setVisibility(View.GONE);
			iv.setOnClickListener(null);
		}
	}
	
	/**
	 * app_name is used only to pass the positive-id check in setText and make the title visible,
	 * and the given string then replaces it. Unlike setTitle(int), this overload also hides the
	 * left text.
	 */
	public Header setTitle(String title) {
		setVisibility(View.GONE, mLeftIv, mLeftTv, mTitleTv, mRightIv, mMiddleRightIv, mExtraRightIv, mRightTv, mSearchEt);
		setText(mTitleTv, R.string.app_name, null);
		mTitleTv.setText(title);
		return this;
	}
	
	public Header setTitle(int titleId, View.OnClickListener listener) {
		setVisibility(View.GONE, mLeftIv, mTitleTv, mRightIv, mMiddleRightIv, mExtraRightIv, mRightTv, mSearchEt);
		setText(mTitleTv, titleId, listener);
		return this;
	}
	
	public Header setLeft(int iconId, View.OnClickListener listener) {
		setImage(mLeftIv, iconId, listener);
		return this;
	}
	
	public Header setLeftText(int textId, View.OnClickListener listener) {
		setText(mLeftTv, textId, listener);
		return this;
	}
	
	public Header setRight(int iconId, View.OnClickListener listener) {
		setImage(mRightIv, iconId, listener);
		return this;
	}

	public Header setMiddleRight(int iconId, View.OnClickListener listener) {
		setImage(mMiddleRightIv, iconId, listener);
		return this;
	}
	
	public Header setExtraRight(int iconId, View.OnClickListener listener) {
		setImage(mExtraRightIv, iconId, listener);
		return this;
	}
	
	/**
	 * Works the same way as setTitle(String): app_name makes the view visible and attaches the
	 * listener, and the given text then overwrites it.
	 */
	public Header setRightText(String text, View.OnClickListener listener) {
		setText(mRightTv, R.string.app_name, listener);
		mRightTv.setText(text);
		return this;
	}
	
	public Header setRightText(int textId, View.OnClickListener listener) {
		setText(mRightTv, textId, listener);
		return this;
	}
	
	/**
	 * A hintId above 0 sets the hint and schedules focus and the keyboard. A non-null listener
	 * enters search mode, while null hides the field and detaches the text watcher.
	 */
	public Header showSearchViews(int hintId, final SearchListener listener, int rightTextId, final View.OnClickListener cancelListener) {
		if(hintId > 0) {
			mSearchEt.setHint(hintId);
			// Posting defers the focus request and the keyboard until the field has been laid out.
			mSearchEt.post(new Runnable() {
				@Override
				public void run() {
					mSearchEt.requestFocus();
					Config.showKeyboard(mSearchEt.getContext());
				}
			});
		}
		
		if(listener != null) {
			mSearchEt.setVisibility(View.VISIBLE);
			hideNonSearchItems();
			// The handler, runnable and listeners below are built only on the first call that has
			// a listener, and later calls reuse them, so they keep the listener and cancelListener
			// from that first call.
			if(mHandler == null) {
				mHandler = new Handler();
			}
			if(mRunnable == null) {
				mRunnable = new Runnable() {
					@Override
					public void run() {
						listener.onSearch(mSearchEt.getText().toString().trim(), false);
					}
				};
			}
			if(mTextWatcher == null) {
				mTextWatcher = new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// debounce searches while typing
						if(mSearchEt.getVisibility() == View.VISIBLE) {
							// Each change cancels the pending search and schedules a new one 400
							// ms later, so only the last change in a burst triggers a search. For
							// example, changes at 0, 200 and 500 ms give one search at 900 ms,
							// with isFromActionSearchButton false.
							mHandler.removeCallbacks(mRunnable);
							mHandler.postDelayed(mRunnable, 400);
						}
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					
					@Override
					public void afterTextChanged(Editable s) {}
				};
			}
			
			if(mOnClickListener == null) {
				mOnClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Config.hideKeyboard(v.getContext(), v);
						mSearchEt.setText(null);
						mSearchEt.setVisibility(View.GONE);
						// The right text served as the cancel control, so it is hidden here before
						// the saved items are restored and the caller's cancelListener runs.
						setRightText(0, null);
						showNonSearchItems();
						if(cancelListener != null) {
							cancelListener.onClick(v);
						}
					}
				};
			}
			
			if(mOnEditorActionListener == null) {
				mOnEditorActionListener = new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							// The IME search key drops any pending debounced search so the same
							// text is not searched twice, then searches at once with
							// isFromActionSearchButton true. Returning true consumes the action.
							mHandler.removeCallbacks(mRunnable);
							listener.onSearch(mSearchEt.getText().toString().trim(), true);
							Config.hideKeyboard(mSearchEt.getContext(), mSearchEt);
							return true;
						}
						return false;
					}
				};
			}
			mSearchEt.setOnEditorActionListener(mOnEditorActionListener);
			mSearchEt.addTextChangedListener(mTextWatcher);
			// The right-hand text becomes the control that leaves search mode.
			setRightText(rightTextId, mOnClickListener);
		} else {
			mSearchEt.setVisibility(View.GONE);
			mSearchEt.removeTextChangedListener(mTextWatcher);
		}
		return this;
	}
	
	public EditText getSearchEt() {
		return mSearchEt;
	}
	
	/**
	 * Returns the visibility the view had before it was hidden, so showNonSearchItems can restore
	 * it.
	 */
	private int getVisibilityAndHide(View v) {
		int visibility = v.getVisibility();
		v.setVisibility(View.GONE);
		return visibility;
	}
	
	/**
	 * Only the left icon, title, right icon and extra-right icon are saved and hidden; the left
	 * text and the middle-right icon are left alone.
	 */
	private void hideNonSearchItems() {
		mLeft = getVisibilityAndHide(mLeftIv);
		mTitle = getVisibilityAndHide(mTitleTv);
		mRight = getVisibilityAndHide(mRightIv);
		mExtraRight = getVisibilityAndHide(mExtraRightIv);
	}
	
	/**
	 * This must follow hideNonSearchItems. Without it, the saved fields are still 0, which is
	 * View.VISIBLE, so all four views would appear.
	 */
	private void showNonSearchItems() {
		mLeftIv.setVisibility(mLeft);
		mTitleTv.setVisibility(mTitle);
		mRightIv.setVisibility(mRight);
		mExtraRightIv.setVisibility(mExtraRight);
	}
}
