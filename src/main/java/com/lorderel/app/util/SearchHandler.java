/*
 * Runs a search only after typing pauses. Each text change cancels the pending search and
 * schedules a new one 500 ms later, which hands the trimmed text to the listener. Typing "abc"
 * within half a second gives one onSearch("abc").
 */
package com.lorderel.app.util;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class SearchHandler
{
	private EditText searchEt;

	private SearchListener searchListener;
	
	/**
	 * Bound to the looper of the thread that builds the SearchHandler, so searches run on that
	 * thread.
	 */
	private Handler handler = new Handler();

	public interface SearchListener
	{
		void onSearch(String key);
	}

	public SearchHandler(EditText searchEt)
	{
		this.searchEt = searchEt;
	}

	/**
	 * The watcher is attached only here, and each call adds another one. With a null EditText,
	 * only the listener is stored.
	 */
	public void setSearchListener(SearchListener searchListener)
	{
		this.searchListener = searchListener;

		if(searchEt != null)
		{
			searchEt.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					// Clears every pending callback on this handler, so only the search for the
					// latest keystroke stays queued.
					handler.removeCallbacksAndMessages(null);
					int typingDelay = 500;

					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							// The listener is read when the delay ends, so a listener set during
							// the wait is the one called.
							if(SearchHandler.this.searchListener != null)
							{
								SearchHandler.this.searchListener.onSearch(searchEt.getText().toString().trim());
							}

						}
					}, typingDelay);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void afterTextChanged(Editable editable)
				{

				}
			});
		}
	}

}
