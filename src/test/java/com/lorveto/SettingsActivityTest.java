/*
 * Robolectric tests of SettingsActivity, opened for Bell.ogg, and of RaterDialog. HostProvider
 * stands in for the media and contacts providers. Writes land in its rows map keyed by URI, so a
 * test can read back what the activity stored and what Settings.System points at. Tests grant or
 * refuse permissions and app ops through shadows, and feed results back through
 * onRequestPermissionsResult and receiveResult. They then inspect the started intents, the toasts
 * and the latest AlertDialog.
 */
package com.lorveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** The host's media and contacts providers, which Robolectric lacks: rows by URI, files for bytes. */
    public static class HostProvider extends ContentProvider {
        /**
         * Rows keyed by the normalised URI string; each holds a copy of what was inserted, merged
         * with any later updates.
         */
        final Map<String, ContentValues> rows = new HashMap<>();

        private static String key(Uri uri) {
            return uri.toString().replace("://0@", "://");
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new id is the row count plus one, so the first insert returns the URI with /1
            // appended; rows created by update also raise the count.
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            // Copies the values, so later changes to the caller's object do not alter the stored
            // row.
            rows.put(key(row), new ContentValues(values));
            return row;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Creates the row when it is missing and merges the columns in; it reports one updated
            // row whatever the selection.
            rows.computeIfAbsent(key(uri), k -> new ContentValues()).putAll(values);
            return 1;
        }

        @Override
        public String getType(Uri uri) {
            ContentValues row = rows.get(key(uri));
            // Answers with the MIME type stored at insert, or null for an unknown URI.
            return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // Bytes go to a cache file named after the URI's last segment, normally the row
                // id; the file is created empty on first open.
                File file = new File(getContext().getCacheDir(), uri.getLastPathSegment());
                file.createNewFile();
                // parseMode turns the caller's mode string, such as "w", into descriptor flags.
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // No query support: callers get null.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private HostProvider media;
    private HostProvider contacts;

    @Before
    public void hostProviders() {
        // Each authority gets its own instance, so media rows and contact rows stay apart.
        media = Robolectric.setupContentProvider(HostProvider.class, MediaStore.AUTHORITY);
        contacts = Robolectric.setupContentProvider(HostProvider.class, ContactsContract.AUTHORITY);
    }

    private SettingsActivity open() {
        // Every test works on the Bell.ogg asset.
        Intent intent = new Intent(app, SettingsActivity.class).putExtra("ringtoneNameWithExtension", "Bell.ogg");
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void clickPositive() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted, such as starting the next activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmThenTheRaterOnTheThirdAction() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SettingsActivity activity = open();
        // Parallel arrays: clicking row i must write setting i and show toast i.
        int[] rows = {R.id.rlSetAsRingtone, R.id.rlSetAsNotification, R.id.rlSetAsAlarm};
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        int[] toasts = {R.string.successfully_set_ringtone, R.string.successfully_set_notification, R.string.successfully_set_alarm};
        for (int i = 0; i < rows.length; i++) {
            // Checked before each click, so the dialog must be absent after the first two actions.
            assertNull("the rater waits for the third action", dialog());
            activity.findViewById(rows[i]).performClick();
            assertEquals("'Bell' " + app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            String set = Settings.System.getString(app.getContentResolver(), settings[i]);
            // The setting holds a media URI; stripping the user id as HostProvider.key does finds
            // its row, which must be titled Bell and no longer pending.
            ContentValues entry = media.rows.get(set.replace("://0@", "://"));
            assertEquals("Bell", entry.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals(Integer.valueOf(0), entry.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        }
        File copy = new File(activity.getExternalFilesDir(Environment.DIRECTORY_RINGTONES), "Bell.ogg");
        // The copy in the app's external Ringtones directory must have the asset's full 8449
        // bytes.
        assertEquals(8449, copy.length());
        assertTrue(dialog().isShowing());
        // The rating bar sits in the dialog's custom view.
        assertTrue(dialog().findViewById(android.R.id.custom) != null);
    }

    @Test
    public void setAsContactRingtoneThroughThePicker() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SettingsActivity activity = open();
        activity.findViewById(R.id.rlSetAsContact).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // Without the contacts permission, the click only asks for it.
        assertEquals(Manifest.permission.WRITE_CONTACTS, shadow.getLastRequestedPermission().requestedPermissions[0]);

        grant(Manifest.permission.WRITE_CONTACTS);
        // Delivering the grant by hand with the activity's request code makes it start the contact
        // picker for a result.
        activity.onRequestPermissionsResult(SettingsActivity.REQUEST_WRITE_CONTACTS_CODE,
                new String[]{Manifest.permission.WRITE_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7");
        // Returns contact 7 from the picker; the activity writes CUSTOM_RINGTONE into that
        // contact's row.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        // Both URIs are looked up without stripping, so what the activity wrote carries no user
        // id.
        String ringtone = contacts.rows.get(contact.toString()).getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE);
        assertEquals("Bell", media.rows.get(ringtone).getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals("Bell " + app.getString(R.string.successfully_set_ringtone), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedPermissionsExplainOrLeadToSettings() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED on WRITE_SETTINGS leaves the app unable to write system settings, so the
        // first click explains this and offers the settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        SettingsActivity activity = open();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.rlSetAsRingtone).performClick();
        assertEquals(app.getString(R.string.permission_writesettings_ringtone_settings), shadowOf(dialog()).getMessage());
        clickPositive();
        // The positive button opens the system screen for granting setting writes, for a result.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadow.getNextStartedActivityForResult().intent.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        activity.findViewById(R.id.rlSetAsRingtone).performClick();
        // With settings writable, the storage permission is requested next.
        assertEquals(SettingsActivity.REQUEST_EXTERNAL_STORAGE_CODE, shadow.getLastRequestedPermission().requestCode);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // Denied with no rationale due: the dialog leads to the app's details screen instead of
        // asking again.
        activity.onRequestPermissionsResult(SettingsActivity.REQUEST_EXTERNAL_STORAGE_CODE, storage, denied);
        assertEquals(app.getString(R.string.permission_storage_ringtone_settings), shadowOf(dialog()).getMessage());
        clickPositive();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadow.getNextStartedActivityForResult().intent.getAction());

        // Once a rationale is due for reading storage, a denial gets the plain explanation
        // message.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        activity.onRequestPermissionsResult(SettingsActivity.REQUEST_EXTERNAL_STORAGE_CODE, storage, denied);
        assertEquals(app.getString(R.string.permission_storage_ringtone), shadowOf(dialog()).getMessage());
    }

    @Test
    public void shareMoreAppsAndPrivacyPolicyStartTheirIntents() {
        SettingsActivity activity = open();
        activity.findViewById(R.id.rlShareApp).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps a share text that ends in this package's store link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.lorveto"));

        activity.findViewById(R.id.rlMoreApps).performClick();
        assertEquals("market://search?q=pub:Lorveto", shadowOf(app).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.txtPrivacyPolicy).performClick();
        assertEquals(app.getString(R.string.privacyPolicyUrl), shadowOf(app).getNextStartedActivity().getDataString());

        // From here startActivity throws when no activity matches, and the activity turns that
        // into the gp_error toast.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.rlMoreApps).performClick();
        assertEquals(app.getString(R.string.gp_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backFinishes() {
        SettingsActivity activity = open();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nativeRowStandsInTheMiddleOfTheActions() {
        LinearLayout content = open().findViewById(R.id.llContent);
        // Eight children in the action column, with the ad container at index 3 whose first child
        // reads "Ad".
        assertEquals(8, content.getChildCount());
        TextView ad = (TextView) ((ViewGroup) content.getChildAt(3)).getChildAt(0);
        assertEquals("Ad", ad.getText().toString());
    }

    @Test
    public void smallScreensGetFixedRowHeights() {
        // 56 is the layout's own 56dp at Robolectric's default density: taller screens keep it.
        int[][] heightAndRow = {{470, 50}, {700, 80}, {801, 56}};
        // Each pair is a screen height in pixels and the expected rlMoreApps height: 470 gives 50,
        // 700 gives 80, and 801 keeps 56.
        for (int[] expected : heightAndRow) {
            UIApplication.screenHeight = expected[0];
            SettingsActivity activity = open();
            // Idling runs any posted layout work before the height is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(expected[1], activity.findViewById(R.id.rlMoreApps).getLayoutParams().height);
        }
    }

    @Test
    public void raterSendsHighRatingsToTheStoreAndLowOnesToTheMail() {
        SettingsActivity activity = open();
        float[] ratings = {5, 3};
        String[] opened = {"market://details?id=com.lorveto", "mailto:feedback@example.com"};
        for (int i = 0; i < ratings.length; i++) {
            // Clearing the preference file resets both the call counter and the rated flag for
            // each round.
            app.getSharedPreferences(RaterDialog.PREFS, 0).edit().clear().commit();
            // showOnCall 2 and storeThreshold 4: the first show returns early and the second shows
            // the dialog.
            RaterDialog rater = new RaterDialog(activity, null, 0.0f, 2, 4, "feedback@example.com", true);
            rater.show();
            assertNull(dialog());
            rater.show();
            ((RatingBar) shadowOf(dialog()).getView()).setRating(ratings[i]);
            clickPositive();
            // 5 stars reach the store listing and 3 reach the feedback mail.
            assertEquals(opened[i], shadowOf(app).getNextStartedActivity().getDataString());
            // Forgets earlier dialogs, so dialog() sees only new ones.
            ShadowAlertDialog.reset();
            // These are calls 3 and 4; call 4 is a multiple of 2, but the rated flag keeps the
            // dialog away.
            rater.show();
            rater.show();
            assertNull("a rated app is not asked again", dialog());
        }
    }
}
