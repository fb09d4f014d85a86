/*
 * Main screen: a bottom tab bar above one container in which all fragment navigation happens.
 * Picking or re-picking a tab clears the back stack and puts that tab's root fragment in place.
 * showFragment turns a tag name into a fragment and pushes it onto the back stack. onCreate starts
 * the download and audio services and binds to the audio service, which fills the static player
 * fields. Static sleep-timer state and a shared Handler pause playback after a set number of
 * minutes, and onDestroy cancels notifications and stops playback and both services.
 */
package com.lorderel.app;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lorderel.app.bas.AudioService;
import com.lorderel.app.bas.AudioServiceConnection;
import com.lorderel.app.bas.AudioServiceListener;
import com.lorderel.app.localdata.UserLibraryData;
import com.lorderel.app.model.EventMessage;
import com.lorderel.app.model.LibraryModel;
import com.lorderel.app.model.User;
import com.lorderel.app.util.PlayerUtil;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabReselectListener;
import com.roughike.bottombar.OnTabSelectListener;

import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;

/**
 * Main activity
 */

public class HomeActivity extends BaseActivity {
    public static final String TAG = "HomeActivity";
    public static final int TAB_INDEX_BROWSE = 0;
    public static final int TAB_INDEX_MY_LIBRARY = 1;
    public static final int TAB_INDEX_ACCOUNT = 2;

    private BottomBar mTabsBb;
    private boolean mPlayerFragmentActive = false;
    private AudioServiceConnection mServiceConnection;

    /**
     * When playback should pause. setSleepTimer sets it and getSleepButtonText reads it to show
     * the time left.
     */
    private static Calendar sleepCalendar;
    /**
     * Minutes until the pause; zero or less posts no timed pause.
     */
    public static int sleepdurationInMin;
    /**
     * Set back to -1 when the timer fires and pauses playback.
     */
    public static int sleepSelection = -1;

    /**
     * Null until onPlayerReady delivers the bound service's player.
     */
    public static ABPlayer mp;
    public static AudioService audioService;

    public static boolean isPausedByTelephony = false;
    public static boolean isFilteringLibrary = false;
    public static boolean isEndTrackSleepEnabled = false;
    public static String playingBookId;
    public static String playingRentalId;
    public static boolean isSourceAttached;
    public static Handler handler;

    public interface ElapsedTimeListener {
        void onTimeChanged(String elapsedTime);
        void onTimeUp();
    }
    /**
     * The pause happens only if the player is still playing. If it is already paused, nothing
     * happens and onTimeUp is not called either.
     */
    private static Runnable runnable = new Runnable() {
        @Override
        public void run() {

            if (mp.isPlaying()) {

                sleepSelection = -1;
                mp.pause();
                elapsedTimeListener.onTimeUp();
            }
        }
    };

    public static ElapsedTimeListener elapsedTimeListener;

    /**
     * Each call first removes any pending pause, so at most one timed pause is queued. The
     * calendar is reset to now even when no pause gets posted, and the label then falls back to
     * "Timer".
     */
    public static void setSleepTimer(ElapsedTimeListener listener) {

        handler.removeCallbacks(runnable);

        // If already running - stop and start new instance
        elapsedTimeListener = listener;
        sleepCalendar = Calendar.getInstance();

        // In track-end mode this method posts no delayed pause; it only resets the calendar.
        if (isEndTrackSleepEnabled) {

            return;
        }

        if (sleepdurationInMin > 0) {

            sleepCalendar.add(Calendar.MINUTE, sleepdurationInMin);
            // Example: 15 minutes gives 15 * 60 * 1000 = 900,000 ms. The calendar moves 15 minutes
            // ahead to match.
            long durationInMs = sleepdurationInMin * 60 * 1000;
            handler.postDelayed(runnable, durationInMs);
        }
    }

    /**
     * Returns "Track End" in track-end mode and the time left while a timed pause is pending,
     * otherwise "Timer". Example: 5 minutes into a 15-minute timer, 600,000 ms is passed to
     * PlayerUtil.getPlayerTime.
     */
    public static String getSleepButtonText() {

        String sleepButtonText = "Timer";

        if (isEndTrackSleepEnabled) {

            sleepButtonText = "Track End";
        }
        else if (sleepCalendar != null) {

            Calendar currentCalendar = Calendar.getInstance();
            long currentTime = currentCalendar.getTimeInMillis();
            long sleepTime = sleepCalendar.getTimeInMillis();

            // Once the pause time has passed, the label goes back to "Timer".
            if (currentTime <= sleepTime) {

                long elapsedMilliseconds = sleepTime - currentTime;
                sleepButtonText = PlayerUtil.getPlayerTime((int) elapsedMilliseconds);
            }
        }

        return sleepButtonText;
    }

    /**
     * Get instance of main activity with tab selection
     */
    public static Intent getIntent(Context context, int tabIndex) {
        // The requested tab travels in the "tabIndex" extra.
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("tabIndex", tabIndex);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with setAppStarted(false) in onDestroy.
        ABNApplication.setAppStarted(true);
        setContentView(R.layout.home_activity);

        mTabsBb = (BottomBar) findViewById(R.id.tabs_bb);
        mTabsBb.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(int tabId) {
                setTabSelection(tabId);
            }
        });
        // Re-picking the active tab also runs setTabSelection, which clears nested screens and
        // returns the tab to its root fragment.
        mTabsBb.setOnTabReselectListener(new OnTabReselectListener() {
            @Override
            public void onTabReSelected(int tabId) {
                setTabSelection(tabId);
            }
        });

        // Kept across re-created activities, so a new sleep timer can remove the pending pause.
        if (handler == null)
            handler = new Handler();
        // The foreground flag is set in onStart, which runs after onCreate. Posting this check to
        // the handler runs it later than the current method.
        handler.post(() -> {

            if (ABNApplication.isAppForeground()) {

                // From Android O on, the download service is started through
                // startForegroundService. The audio service uses its own start helper on both
                // branches.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    startForegroundService(ABDownloadService.getMainIntent(HomeActivity.this, false, -1, null));
                    AudioService.startService(HomeActivity.this);
                }
                else {

                    startService(ABDownloadService.getMainIntent(HomeActivity.this, false, -1, null));
                    AudioService.startService(HomeActivity.this);
                }
            }
        });

        // Binding is asynchronous: mp and audioService stay null until onPlayerReady, which is why
        // onDestroy checks them for null.
        mServiceConnection = AudioService.bindService(HomeActivity.this, new AudioServiceListener() {

            @Override
            public void onPlayerReady(ABPlayer abPlayer, AudioService service) {

                mp = abPlayer;
                audioService = service;
            }
        });

        showMyLibrary();

        // The playback and download notifications need this permission from Android 13 on.
        checkPushNotificationPermission();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Acts only for notification taps, and only when the player is not already in the
        // container. It switches to the library tab and then pushes the player with the book and
        // track index (default 0).
        boolean fromNotification = intent.getBooleanExtra("fromNotification", false);

        if (fromNotification && !(getSupportFragmentManager().findFragmentById(R.id.container_fl) instanceof PlayerFragment)) {
            LibraryModel libraryModel = (LibraryModel) intent.getSerializableExtra("LibraryModel");
            int currentSongIndex = intent.getIntExtra("currentSongIndex", 0);
            Bundle bundle = new Bundle();
            bundle.putSerializable("LibraryModel", libraryModel);
            bundle.putBoolean("fromNotification", true);
            bundle.putInt("currentSongIndex", currentSongIndex);

            setCurrentTab(TAB_INDEX_MY_LIBRARY);
            showFragment("PlayerFragment", bundle);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read by the posted check in onCreate when deciding whether to start the services.
        ABNApplication.setAppForeground(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ABNApplication.setAppForeground(false);
    }

    @Override
    protected void onDestroy() {
        // Teardown order: clear the flag, cancel all notifications, stop a playing player, unbind,
        // stop the audio service, then stop the download service.
        ABNApplication.setAppStarted(false);
        NotificationManager notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        if(mp != null && mp.isPlaying()){
            mp.stop();
        }

        unbindService(mServiceConnection);

        if (audioService != null) {
            audioService.stopSelf();
        }

        stopService(ABDownloadService.getStopIntent(this));

        super.onDestroy();
    }

    private void showMyLibrary() {

        // When offline, the library tab is chosen at once. When online with a signed-in user, it
        // is chosen only if the fetched library response is non-null and longer than 120
        // characters; otherwise the default tab stays.
        if (false == NetworkChangeReceiver.isConnected()) {

            mTabsBb.selectTabAtPosition(TAB_INDEX_MY_LIBRARY);
        }
        else {

            User user = new User(this);

            if (false == user.isEmpty()) {

                UserLibraryData iLibraryData = new UserLibraryData(new UserLibraryData.UserLibraryGetListener() {
                    @Override
                    public void onUserLibraryGet(String jsonString) {

                        if ((null != jsonString) && (120 < jsonString.length())) {

                            mTabsBb.selectTabAtPosition(TAB_INDEX_MY_LIBRARY);
                        }
                    }
                });

                iLibraryData.getMyLibrary(user.email);
            }
        }
    }

    /**
     * Set current selected tab
     */
    public void setCurrentTab(int tabIndex) {
        // Indexes other than the three tab constants are ignored.
        if (tabIndex == TAB_INDEX_BROWSE) {
            mTabsBb.selectTabAtPosition(TAB_INDEX_BROWSE, false);
        } else if (tabIndex == TAB_INDEX_MY_LIBRARY) {
            mTabsBb.selectTabAtPosition(TAB_INDEX_MY_LIBRARY, false);
        } else if (tabIndex == TAB_INDEX_ACCOUNT) {
            mTabsBb.selectTabAtPosition(TAB_INDEX_ACCOUNT, false);
        }
    }

    /**
     * Set the appropriate tab selection and purge fragment backstack
     */
    private void setTabSelection(int tabId) {
        // Guards every fragment transaction in this class against running on a finished activity.
        if (isFinished()) {
            return;
        }

        // Popping inclusively from null removes every back-stack entry, so screens pushed under
        // the previous tab do not survive a tab change.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        mPlayerFragmentActive = false;

        if (tabId == R.id.browse_tab) {
            getSupportFragmentManager().beginTransaction()
                                       .replace(R.id.container_fl, BrowseFragment.newInstance())
                                       .commit();
        } else if (tabId == R.id.my_library_tab) {
            getSupportFragmentManager().beginTransaction()
                                       .replace(R.id.container_fl, MyLibraryFragment.newInstance())
                                       .commit();
        } else if (tabId == R.id.account_tab) {
            getSupportFragmentManager().beginTransaction()
                                       .replace(R.id.container_fl, MyAccountFragment.newInstance())
                                       .commit();
        }
    }

    public void pushFragment(BaseFragment fragment, String tag) {
        if (isFinished()) {
            return;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The player is added on top of the current fragment instead of replacing it. Every other
        // tag replaces the container's content.
        if("PlayerFragment".equalsIgnoreCase(tag)){
            transaction.add(R.id.container_fl, fragment);
        }
        else{

            transaction.replace(R.id.container_fl, fragment);
        }

        // Each push is recorded under its tag, so back or popFragment undoes it.
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    /**
     * Unlike pushFragment, this always adds on top whatever the tag.
     */
    public void addFragment(BaseFragment fragment, String tag) {
        if (isFinished()) {
            return;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.container_fl, fragment);
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    public void popFragment() {
        if (isFinished()) {
            return;
        }

        getSupportFragmentManager().popBackStack();
    }

    /**
     * Show nested fragment on an existing tab
     * Automatically set fragment
     */
    public void showFragment(String tag) {
        showFragment(tag, null);
    }

    /**
     * Show nested fragment on an existing tab
     * Automatically set fragment
     */
    public void showFragment(String tag, Bundle data) {
        // The flag is cleared first and set again only in the PlayerFragment case; a tag not
        // listed here shows nothing.
        mPlayerFragmentActive = false;

        switch (tag) {
            case "BrowseBookDescFragment":
                pushFragment(setBundle(BrowseBookDescFragment.newInstance(), data), tag);
                break;
            case "BrowseSearchFragment":
                pushFragment(setBundle(BrowseSearchFragment.newInstance(), data), tag);
                break;
            case "BillingHistoryFragment":
                pushFragment(setBundle(BillingHistoryFragment.newInstance(), data), tag);
                break;
            case "ChangePasswordFragment":
                pushFragment(setBundle(ChangePasswordFragment.newInstance(), data), tag);
                break;
            case "ContactUsFragment":
                pushFragment(setBundle(ContactUsFragment.newInstance(), data), tag);
                break;
            case "EditAccountFragment":
                pushFragment(setBundle(EditAccountFragment.newInstance(), data), tag);
                break;
            case "ForgotPasswordFragment":
                pushFragment(setBundle(ForgotPasswordFragment.newInstance(), data), tag);
                break;
            case "SignInFragment":
                pushFragment(setBundle(SignInFragment.newInstance(), data), tag);
                break;
            case "SignUpFragment":
                pushFragment(setBundle(SignUpFragment.newInstance(), data), tag);
                break;
            case "BillingInfoFragment":
                pushFragment(setBundle(BillingInfoFragment.newInstance(), data), tag);
                break;
            case "BrowseDetailFragment":
                pushFragment(setBundle(BrowseDetailFragment.newInstance(), data), tag);
                break;
            case "ManageClubPlanFragment":
                pushFragment(setBundle(ManageClubPlanFragment.newInstance(), data), tag);
                break;
            case "MyAccountFragment":
                pushFragment(setBundle(MyAccountFragment.newInstance(), data), tag);
                break;
            case "HelpFaqFragment":
                pushFragment(setBundle(HelpFaqFragment.newInstance(), data), tag);
                break;
            case "WishListFragment":
                pushFragment(setBundle(WishListFragment.newInstance(), data), tag);
                break;
            case "PlayerFragment":
                pushFragment(setBundle(PlayerFragment.newInstance(), data), tag);
                mPlayerFragmentActive = true;
                break;
            case "BrowseFragment":
                pushFragment(setBundle(BrowseFragment.newInstance(), data), tag);
                break;
            case "MyLibraryFragment":
                pushFragment(setBundle(MyLibraryFragment.newInstance(), data), tag);
                break;
            case "FilterFragment":
                pushFragment(setBundle(FilterFragment.newInstance(), data), tag);
                break;
            case "RedeemGiftFragment":
                pushFragment(setBundle(RedeemGiftFragment.newInstance(), data), tag);
                break;
            case "EditBillingInfoFragment":
                pushFragment(setBundle(EditBillingInfoFragment.newInstance(), data), tag);
                break;
            case "ManageAudiobookFragment":
                pushFragment(setBundle(ManageAudiobookFragment.newInstance(), data), tag);
                break;
            case "WhatIsABNFragment":
                pushFragment(setBundle(WhatIsABNFragment.newInstance(), data), tag);
                break;

        }
    }

    /**
     * Null data leaves the fragment's arguments unset.
     */
    private BaseFragment setBundle(BaseFragment fragment, Bundle data) {
        if (data != null) {
            fragment.setArguments(data);
        }

        return fragment;
    }

    // Notifies subscribers that back navigation happened
    @Override
    public void onBackPressed(){
        // The event is posted after the default back handling has already popped or finished.
        super.onBackPressed();
        EventBus.getDefault().post(new EventMessage(true));
    }

    private void checkPushNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 12343);
            }
        }
    }
}
