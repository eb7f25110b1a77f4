/*
 * Shows a ringtone list screen: onCreate calls init once, shows a loader, and init runs again when
 * the loader finishes, rebuilding the preferences, player, list and volume observer each time.
 * init copies the application's ringtone list, can interleave native ad items, binds the list to a
 * RecyclerView through CustomListAdapter, and wires a seek bar to the music stream volume. One
 * static MediaPlayer is shared across activity instances; onStop pauses it, or releases it when
 * finishing, and onResume restarts a paused one. The adapter's stop callbacks may show an
 * interstitial with a percentage chance set in resources.
 */
package com.lorveto;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.library.ads.AdsHelper;
import com.library.utils.LoaderHelper;
import com.start.application.basemodule.ads.IAdsListener;
import com.start.application.basemodule.utils.LoaderBase;

import java.util.ArrayList;
import java.util.Random;

public class MainActivity extends Activity implements CustomListAdapter.IRingtoneStoppedCallback {

    /**
     * Playback state lives in static fields, so it outlives any one activity instance; init
     * releases the previous player before creating a new one.
     */
    public static MediaPlayer mMediaPlayer = null;
    public static String currentPlayingRingtoneID;
    /**
     * Holds NOT_PLAYING when no list item plays; init resets it.
     */
    public static int mPlayingPosition;
    public static CustomListAdapter customAdapter;

    SharedPreferences settings;
    SharedPreferences.Editor editor;
    RecyclerView listOfRingtones;
    SeekBar volumeSeekbar = null;
    AudioManager audioManager = null;
    /**
     * Set only when onStop pauses a playing player, so onResume restarts playback this activity
     * paused and not a player that was already idle.
     */
    boolean isPlayerPaused = false;
    public static boolean isLockedForSettingsPressed = false;
    ArrayList<Object> mData = new ArrayList<>();
    ArrayList<Integer> nativePositions = new ArrayList<>();
    /**
     * True between onResume and onStop.
     */
    boolean isInActivity = false;
    SettingsContentObserver settingsContentObserver;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this step has to come first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Hardware volume keys then adjust the music stream, the same stream the seek bar
        // controls.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_main);

        init();

        // The loader covers the content view with the splash bitmap; its finish callback rebuilds
        // the screen by calling init a second time.
        LoaderHelper loaderHelper = new LoaderHelper(this, findViewById(android.R.id.content), BitmapFactory.decodeResource(getResources(), R.drawable.loading_splash), 10000L, LoaderBase.ProgressType.MIX, new LoaderBase.IPublicLoaderListener() {
            @Override
            public void onLoaderFinished() {
                init();
            }
        });

        loaderHelper.showLoader();

        // The banner loads only when the resource string equals ON, ignoring case.
        if (getString(R.string.adMob_banner_main_activity).equalsIgnoreCase("ON")) {
            AdsHelper.Companion.getInstance().loadBanner(findViewById(R.id.bannerView), null);

        }
    }

    /**
     * Inserts ad placeholders at indices 2, 11, 20 and so on, leaving eight ringtones between ads.
     * The first loop adds nextNativePosition, which equals i + 2, whenever i is a multiple of 9
     * below the original size: with 12 ringtones, i = 9 yields 11, giving [2, 11]. Insertion runs
     * in ascending order and each check uses the grown size, so after inserting at 2 the list
     * holds 13 items and 11 still fits. Lists of two or fewer ringtones get no ad, since 2 is not
     * below their size.
     */
    private void initNativeAd() {
        nativePositions.clear();
        nativePositions.add(2);
        int nextNativePosition = 3;
        for (int i = 1; i < mData.size(); i++) {
            if (i % 9 == 0) {
                nativePositions.add(nextNativePosition);
            }
            nextNativePosition++;
        }
        //add native items
        for (int i = 0; i < nativePositions.size(); i++) {
            if (nativePositions.get(i) < mData.size()) {
                mData.add(nativePositions.get(i), new AdapterWithNative.NativeAdItem());
                if (customAdapter != null) {
                    // customAdapter is reassigned only after this returns in init, so this
                    // notifies the adapter from an earlier init, if one exists.
                    customAdapter.notifyItemChanged(nativePositions.get(i));
                }
            }
        }
    }

    void init() {
        settings = getSharedPreferences("izzy_ringtones", MODE_PRIVATE);
        editor = settings.edit();
        // Releasing before replacing keeps at most one native player alive across repeated init
        // calls and activity instances.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mMediaPlayer = new MediaPlayer();
        mPlayingPosition = NOT_PLAYING;
        boolean prviPut = settings.getBoolean("PrviPut", true);
        // && binds tighter than ||, so this runs on first launch, or when the stored versionCode
        // is below -1 and the counter is within the melody count. Writing -1 and false makes both
        // tests fail on later runs.
        if (prviPut || settings.getInt("versionCode", 1) < -1 && UIApplication.brojac <= UIApplication.MELODIES_COUNT - 1) {

            new AlarmService(this).startAlarm();

            editor.putInt("versionCode", -1);
            editor.putBoolean("PrviPut", false);
            editor.apply();
        }

        {
            // Each init call increments the counter, so the toast is scheduled for at most the
            // first two init calls on this preferences file; apply updates the in-memory value at
            // once, so a second init in the same launch reads 1.
            int tutorialCounter = settings.getInt("tutorialCounter", 0);
            if (tutorialCounter < 2) {
                editor.putInt("tutorialCounter", tutorialCounter + 1).apply();
                // Only onFinish matters: the toast appears about 4000 ms after init, and the 1000
                // ms ticks do nothing.
                new CountDownTimer(4000, 1000) {
                    @Override
                    public void onFinish() {
                        Toast toast = Toast.makeText(MainActivity.this, getString(R.string.txt_tutorial), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }

                    @Override
                    public void onTick(long l) {

                    }
                }.start();
            }

        }

        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(getString(R.string.app_name).toUpperCase());
        txtTitle.setTypeface(UIApplication.customTitle);
        listOfRingtones = findViewById(R.id.rintoneList);
        // ArrayList.clone is shallow, so ad insertions change only this copy while the ringtone
        // objects stay shared with the application list.
        mData = (ArrayList<Object>) UIApplication.listOfRingtones.clone();
        if (getResources().getBoolean(R.bool.nativesRingtones)) {
            initNativeAd();
        }
        customAdapter = new CustomListAdapter(this, listOfRingtones, mData);

        listOfRingtones.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        ((SimpleItemAnimator) listOfRingtones.getItemAnimator()).setSupportsChangeAnimations(false);
        listOfRingtones.setAdapter(customAdapter);
        listOfRingtones.setHasFixedSize(true);

        // An exception here is only printed, leaving the seek bar unbound while init still goes on
        // to register the observer.
        try {
            volumeSeekbar = findViewById(R.id.seekBar);
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // One seek bar step per stream volume index, from 0 to the stream maximum.
            volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            volumeSeekbar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Flag 0 changes the volume with no system UI. This also fires for the
                            // observer's setProgress calls, writing back the volume just read.
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // init runs twice per launch, so the earlier run's observer is unregistered before a new one is registered.
        if (settingsContentObserver != null) {
            getApplicationContext().getContentResolver().unregisterContentObserver(settingsContentObserver);
        }
        // A Handler made here uses the main thread's looper, since init runs from onCreate, so
        // onChange may touch the seek bar.
        settingsContentObserver = new SettingsContentObserver(getApplicationContext(), new Handler());
        // Descendants are included, so a change to any system setting, not only volume, refreshes
        // the seek bar.
        this.getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsContentObserver);
    }

    @Override
    public void onResume() {
        super.onResume();
        isInActivity = true;
        isLockedForSettingsPressed = false;
        // The flag is cleared before starting, so a later resume does not restart the player
        // again.
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            if (isPlayerPaused) {
                isPlayerPaused = false;
                mMediaPlayer.start();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        isInActivity = false;
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            // When finishing, the shared player is released and cleared; otherwise it is only
            // paused so onResume can continue it.
            if (isFinishing()) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            } else {
                mMediaPlayer.pause();
                isPlayerPaused = true;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the observer from the latest init; earlier ones were removed inside init.
        getApplicationContext().getContentResolver().unregisterContentObserver(settingsContentObserver);
    }

    @Override
    public void onRingtoneStopped() {
        // nextInt(100) returns 0 to 99, so the resource acts as a percentage: 30 shows the ad on
        // rolls 0 to 29, about 30% of stops; 0 or less never shows it and 100 or more always does.
        if (getResources().getInteger(R.integer.stopInterstitialFrequency) > new Random().nextInt(100)) {
            // The listener callbacks are empty, so the ad's outcome has no effect here.
            AdsHelper.Companion.getInstance().showAd("click", new IAdsListener() {
                @Override
                public void interstitialLoaded(String s) {

                }

                @Override
                public void interstitialError(String s) {

                }

                @Override
                public void interstitialClosed(String s) {

                }
            });
        }
    }

    @Override
    public void onRingtoneStoppedAutomatically() {
        // Same percentage roll as onRingtoneStopped, with its own frequency resource for stops the
        // adapter reports as automatic.
        if (getResources().getInteger(R.integer.automaticallyStopInterstitialFrequency) > new Random().nextInt(100)) {
            AdsHelper.Companion.getInstance().showAd("click", new IAdsListener() {
                @Override
                public void interstitialLoaded(String s) {

                }

                @Override
                public void interstitialError(String s) {

                }

                @Override
                public void interstitialClosed(String s) {

                }
            });
        }
    }

    /**
     * Sentinel for mPlayingPosition meaning no list item is playing.
     */
    public static final int NOT_PLAYING = -1;

    /**
     * Being an inner class, it writes straight to this activity's volumeSeekbar.
     */
    public class SettingsContentObserver extends ContentObserver {
        private AudioManager audioManager;

        SettingsContentObserver(Context c, Handler handler) {
            super(handler);
            audioManager = (AudioManager) c.getSystemService(AUDIO_SERVICE);
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Returning false excludes notifications caused by this observer itself.
            return false;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Copies the current music volume onto the seek bar whenever the observed settings
            // change.
            volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    }
}
