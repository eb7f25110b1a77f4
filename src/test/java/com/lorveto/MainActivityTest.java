/*
 * Robolectric tests of the main screen and its helpers, started from the package's launch intent.
 * Tests build MainActivity through launch, then drive it by clicking views and advancing the main
 * looper's fake clock. They check MainActivity's static playback fields and the shadow state of
 * the media player, alarms, notifications and toasts. rows, tap and stateShown read the
 * RecyclerView's attached children, so their indexes equal adapter positions only while the list
 * is unscrolled.
 */
package com.lorveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.library.ads.AdsHelper;
import com.start.application.basemodule.ads.IAdsListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    /**
     * MediaInfo(2000, 0) gives every data source a duration of 2000 ms and no preparation delay,
     * so a started sound completes after two seconds of looper time.
     */
    @Before
    public void everySoundLastsTwoSeconds() {
        // The host's media decoder: Robolectric plays no sound, it only times it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    private ActivityController<MainActivity> launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the manifest's launcher is not MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs create, start, postCreate and resume, and makes the window visible.
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.txtRingtoneName);
            // Ringtone rows have txtRingtoneName; any other row is read as the text of its
            // container's first child, which for ad rows reads "Ad".
            rows.add(name != null ? name.getText().toString()
                    : ((TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        return rows;
    }

    private void tap(RecyclerView list, int position) {
        list.getChildAt(position).performClick();
        // Runs the work the click posted, including the relayout after notifyItemChanged, so icons
        // are current before the asserts.
        looper.idle();
    }

    private static int stateShown(RecyclerView list, int position) {
        ImageView state = list.getChildAt(position).findViewById(R.id.imgPlayState);
        // Identifies the icon by the resource id it was created from, so it can be compared with
        // R.drawable ids.
        return shadowOf(state.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startShowsSplashThenRebuildsTheList() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content frame holds two children: the list screen and the splash over it.
        assertEquals("the splash covers the list", 2, content.getChildCount());
        CustomListAdapter firstAdapter = MainActivity.customAdapter;
        MediaPlayer firstPlayer = MainActivity.mMediaPlayer;

        looper.idleFor(Duration.ofSeconds(10));

        assertEquals(1, content.getChildCount());
        // After the splash the activity builds a new adapter and player. The first player must be
        // released, which is the END state, and only one volume observer may remain despite the
        // rebuild.
        assertNotSame(firstAdapter, MainActivity.customAdapter);
        assertEquals("the rebuild frees the first player", ShadowMediaPlayer.State.END, shadowOf(firstPlayer).getState());
        assertEquals("one volume observer", 1, volumeObservers());
        assertEquals("LORVETO RINGTONES", ((TextView) activity.findViewById(R.id.txtTitle)).getText().toString());
        // The bundled assets give four ringtones, and the marker row sits at position 2, after the
        // first two.
        assertEquals(Arrays.asList("Bell", "Chime", "Ad", "Digital", "Voice"), rows(activity.findViewById(R.id.rintoneList)));

        controller.pause().stop().destroy();
        // Destroying the activity must unregister the observer.
        assertEquals("a closed screen keeps no observer", 0, volumeObservers());
    }

    private int volumeObservers() {
        return shadowOf(app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).size();
    }

    @Test
    public void nativeRowsStandAtTwoElevenAndTwenty() {
        // Replaces the list filled by the application's onCreate, which has already run, so launch
        // builds its rows from 20 names.
        UIApplication.listOfRingtones = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            UIApplication.listOfRingtones.add("tone" + i + ".ogg");
        }
        launch();
        List<Integer> natives = new ArrayList<>();
        for (int i = 0; i < MainActivity.customAdapter.getItemCount(); i++) {
            if (MainActivity.customAdapter.getItemViewType(i) == AdapterWithNative.TYPE_NATIVE) {
                natives.add(i);
            }
        }
        // Worked layout: positions 0-1 are tones, 2 is an ad, 3-10 are eight tones, 11 is an ad,
        // 12-19 are eight tones, 20 is an ad, and 21-22 are the last two tones. 20 tones plus 3
        // ads gives 23 rows.
        assertEquals(Arrays.asList(2, 11, 20), natives);
        assertEquals(23, MainActivity.customAdapter.getItemCount());
    }

    @Test
    public void tapsPlaySwitchAndStopWithTheStateShown() {
        RecyclerView list = launch().get().findViewById(R.id.rintoneList);

        // Row 0 plays Bell; row 1 then switches to Chime and redraws row 0 with the play icon;
        // tapping row 1 again stops playback.
        tap(list, 0);
        assertEquals(0, MainActivity.mPlayingPosition);
        assertEquals("Bell.ogg", MainActivity.currentPlayingRingtoneID);
        assertTrue(MainActivity.mMediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_stop, stateShown(list, 0));

        tap(list, 1);
        assertEquals("Chime.ogg", MainActivity.currentPlayingRingtoneID);
        assertEquals(R.drawable.ic_play, stateShown(list, 0));
        assertEquals(R.drawable.ic_stop, stateShown(list, 1));

        tap(list, 1);
        assertEquals(MainActivity.NOT_PLAYING, MainActivity.mPlayingPosition);
        assertFalse(MainActivity.mMediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_play, stateShown(list, 1));
    }

    @Test
    public void theEndOfASoundResetsItsRow() {
        RecyclerView list = launch().get().findViewById(R.id.rintoneList);
        // Child 3 is Digital, after Bell, Chime and the ad row; two seconds of looper time reach
        // the end set by the media info provider.
        tap(list, 3);
        looper.idleFor(Duration.ofSeconds(2));
        assertEquals(MainActivity.NOT_PLAYING, MainActivity.mPlayingPosition);
        assertNull(MainActivity.currentPlayingRingtoneID);
        assertEquals(R.drawable.ic_play, stateShown(list, 3));
    }

    @Test
    public void leavingPausesAndComingBackResumes() {
        ActivityController<MainActivity> controller = launch();
        tap(controller.get().findViewById(R.id.rintoneList), 0);
        // The activity is expected to pause the sound when stopped and resume it on return.
        controller.pause().stop();
        assertFalse(MainActivity.mMediaPlayer.isPlaying());
        controller.restart().start().resume();
        assertTrue(MainActivity.mMediaPlayer.isPlaying());
    }

    @Test
    public void seekBarAndMusicVolumeFollowEachOther() {
        SeekBar seekBar = launch().get().findViewById(R.id.seekBar);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Moving the bar sets the music stream to the same value.
        seekBar.setProgress(5);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        // Android reports a volume change under Settings.System.
        app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        // Runs the content observer's callback, which reads the new volume back into the bar.
        looper.idle();
        assertEquals(2, seekBar.getProgress());
    }

    @Test
    public void firstLaunchSchedulesTheReminderWhoseNotificationOpensTheApp() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager shadowAlarms = shadowOf(alarms);
        launch();
        // The first launch must have scheduled one daily alarm aimed at AlarmService.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowAlarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(AlarmService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Fires the alarm by hand; idling delivers the broadcast, so onReceive posts the
        // notification.
        alarm.operation.send();
        looper.idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(AlarmService.NOTIFICATION_ID);
        assertEquals(app.getString(R.string.reminder_text), shadowOf(notification).getContentText());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // cancelAll clears the shadow's alarms; the second launch must schedule nothing, so the
        // reminder is set only on the first start.
        alarms.cancelAll();
        launch();
        assertNull("a later start schedules none", shadowAlarms.getNextScheduledAlarm());
    }

    @Test
    public void tutorialToastComesOnlyWithTheFirstTwoInits() {
        launch();
        // Four seconds in, the tutorial toast has been shown; eleven more seconds bring a second
        // toast and no third.
        looper.idleFor(Duration.ofSeconds(4));
        assertEquals(app.getString(R.string.txt_tutorial), ShadowToast.getTextOfLatestToast());
        looper.idleFor(Duration.ofSeconds(11));
        assertEquals(2, ShadowToast.shownToastCount());

        // A second launch in the same test adds no further toasts.
        launch();
        looper.idleFor(Duration.ofSeconds(15));
        assertEquals(2, ShadowToast.shownToastCount());
    }

    /** Records the banners that the app asks the ad library for. */
    @Implements(AdsHelper.class)
    public static class RecordingAds {
        /**
         * Static, so it outlives any shadow instance; the banner test clears it first.
         */
        static final List<ViewGroup> banners = new ArrayList<>();

        @Implementation
        protected void loadBanner(ViewGroup bannerView, IAdsListener listener) {
            banners.add(bannerView);
        }
    }

    /**
     * Robolectric shadows only instrumented classes, so the ad library's package is listed in
     * instrumentedPackages for RecordingAds to replace loadBanner.
     */
    @Test
    @Config(shadows = RecordingAds.class, instrumentedPackages = "com.library.ads")
    public void bannersLoadIntoBothScreensWhenSwitchedOn() {
        RecordingAds.banners.clear();
        MainActivity main = launch().get();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // One banner per screen, main screen first, each loaded into that screen's own bannerView.
        assertEquals(Arrays.asList(main.findViewById(R.id.bannerView), settings.findViewById(R.id.bannerView)), RecordingAds.banners);
    }

    @Test
    public void setAsOpensSettingsForThatRingtoneOnce() {
        ActivityController<MainActivity> controller = launch();
        // Child 1 is the Chime row.
        View setAs = ((RecyclerView) controller.get().findViewById(R.id.rintoneList)).getChildAt(1).findViewById(R.id.btnSetAs);
        setAs.performClick();
        // The second click must be swallowed by isLockedForSettingsPressed.
        setAs.performClick();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Chime.ogg", started.getStringExtra("ringtoneNameWithExtension"));
        assertNull("a double tap opens one screen", shadowOf(app).getNextStartedActivity());

        // Pausing and resuming MainActivity must clear the lock, so a later tap opens settings
        // again.
        controller.pause().resume();
        assertFalse(MainActivity.isLockedForSettingsPressed);
    }
}
