package com.lorderel.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.lorderel.app.util.BookUtil;
import com.lorderel.app.util.FileUtility;
import com.firebase.client.Firebase;

import java.io.File;

public class SplashScreenActivity extends Activity {

	/**
	 * The splash delay is 3000 ms, which is 3 seconds.
	 */
	private static int SPLASH_TIME_OUT = 3000;

	/**
	 * Holds the hand-over to Home until the delay passes; cleared when the splash screen is destroyed.
	 */
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
		}

		setContentView(R.layout.splash_screen_activity);

		// Firebase needs its Android context before any Firebase client is used.
		Firebase.setAndroidContext(this);

		// The app context is set only if nothing has set it yet.
		if (ABNApplication.getContext() == null)
			ABNApplication.setContext(this);

		File downloads = BookUtil.getDownloadFile();
		// mkdir() creates only the last directory, so its parent must already exist.
		if (!downloads.exists())
			downloads.mkdir();

		//get rid of old books
		FileUtility.deleteRecursive(new File(Environment.getExternalStorageDirectory() + "/" + "com.Simpalm.AudiobookNow"));

		//get rid of old books
		FileUtility.deleteRecursive(new File(Environment.getExternalStorageDirectory() + "/" + "com.lorderel.app/books"));

		// Runs once after the delay, unless the splash screen is destroyed first. finish() removes
		// the splash screen from the back stack, so Back does not return to it.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				FabricLogManager.logAppOpen();

				// This method will be executed once the timer is over
				// Start the home activity
				Intent i = HomeActivity.getIntent(SplashScreenActivity.this, HomeActivity.TAB_INDEX_BROWSE);
				startActivity(i);

				// close this activity
				finish();
			}
		}, SPLASH_TIME_OUT);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

}
