/*
 * Lets the user apply one bundled sound, named by the launching intent, as the default ringtone,
 * notification sound or alarm, or as one contact's ringtone. It also offers share, store search
 * and privacy policy links, along with banner, native and interstitial ads. Each set action first
 * copies the asset into the app's external ringtones folder, registers that file in the media
 * store, and hands the resulting content URI to RingtoneManager or to the contacts provider.
 * Permission checks for system settings writes, storage and contacts may show a dialog, a system
 * prompt or a settings screen. The currentRingtoneType field keeps the chosen action, so
 * onRequestPermissionsResult and onActivityResult can restart setRingtoneFromExternalStorage from
 * its start.
 */
package com.lorveto;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.library.ads.AdsHelper;
import com.start.application.basemodule.ads.IAdsListener;
import com.start.application.basemodule.ads.INativeListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Random;

public class SettingsActivity extends Activity implements OnClickListener {

	/**
	 * Holds the last dialog shown by a permission branch; builder is reused by every branch that
	 * builds a dialog.
	 */
	AlertDialog mAlertDialog;
	AlertDialog.Builder builder;
	RelativeLayout rlAdViewHolder;
	LinearLayout llContent;
	/**
	 * File name of the sound including its extension, read from the launching intent; it names
	 * both the asset to copy and the copied file, and stays null when the extra is absent.
	 */
	String ringtoneNameWithExtension;
	/**
	 * The chosen action as a RingtoneType value, kept in a field so the retry after a prompt or
	 * settings screen repeats the same action; it starts at 0, the RINGTONE value.
	 */
	int currentRingtoneType = 0;
	ScrollView scrollView;
	RelativeLayout rlFirstNative;
	RaterDialog raterDialog;
	TextView txtPrivacyPolicy;
	LayoutInflater mInflater;
	/**
	 * These request codes differ from each other and from the contact picker's code, so the result
	 * callbacks can tell the flows apart; REQUEST_EXTERNAL_STORAGE_CODE is used both for a
	 * permission prompt and for the app details settings screen.
	 */
	final static int REQUEST_WRITE_CONTACTS_CODE = 101;
	final static int REQUEST_EXTERNAL_STORAGE_CODE = 102;
	static final int REQUEST_WRITE_SETTINGS_CODE = 103;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		// Views are looked up only after setContentView has inflated the layout; before that
		// findViewById finds nothing.
		llContent = findViewById(R.id.llContent);
		rlAdViewHolder = findViewById(R.id.rlAdViewHolder);
		scrollView = findViewById(R.id.scrollView);
		txtPrivacyPolicy = findViewById(R.id.txtPrivacyPolicy);

		// The rater dialog is built once here; the set actions show it after an interstitial
		// closes or in its place.
		raterDialog = new RaterDialog(this, null, 0.0f,
				getResources().getInteger(R.integer.showRaterDialogOnActionNumber),
				4, getString(R.string.feedbackMail), true);

		// On screens 800 pixels tall or less, the row heights are reset after the first layout
		// pass, when the layout params exist and can be changed.
		if (UIApplication.screenHeight <= 800) {
			ViewTreeObserver vto = rlAdViewHolder.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					// Heights are in pixels: 50 for screens up to 480 tall and 80 above that, so a
					// screenHeight of 720 gives 80 and 480 gives 50.
					int rowHeight = 50;
					if (UIApplication.screenHeight > 480 && UIApplication.screenHeight <= 800) rowHeight = 80;
					findViewById(R.id.rlSetAsRingtone).getLayoutParams().height = rowHeight;
					findViewById(R.id.rlSetAsContact).getLayoutParams().height = rowHeight;
					findViewById(R.id.rlSetAsNotification).getLayoutParams().height = rowHeight;
					findViewById(R.id.rlSetAsAlarm).getLayoutParams().height = rowHeight;
					findViewById(R.id.rlShareApp).getLayoutParams().height = rowHeight;
					findViewById(R.id.rlMoreApps).getLayoutParams().height = rowHeight;
					// Removing the listener makes the resize run once; otherwise every later
					// layout pass would set the heights again.
					rlAdViewHolder.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});
		}

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Intent intent = getIntent();
		// getExtras can be null when the activity starts with no extras, so both the intent and
		// its extras are checked before reading.
		if (null != intent && null != intent.getExtras()) {
			ringtoneNameWithExtension = intent.getExtras().getString("ringtoneNameWithExtension");
		}

		TextView txtTitle = findViewById(R.id.txtTitle);
		txtTitle.setText(getString(R.string.app_name).toUpperCase());
		txtTitle.setTypeface(UIApplication.customTitle);

		txtPrivacyPolicy.setText(R.string.privacyPolicyText);
		// OR-ing the underline flag into the current flags keeps the ones already set.
		txtPrivacyPolicy.setPaintFlags(txtPrivacyPolicy.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
		txtPrivacyPolicy.setTextColor(getResources().getColor(R.color.privacyPolicyTextColorSettings));

		int[] textViews = {R.id.txtSetAsRingtone, R.id.txtSetAsContact, R.id.txtSetAsNotification, R.id.txtShareApp, R.id.txtSetAsAlarm, R.id.txtMoreApps};
		for (int textView : textViews) {
			TextView txtSetAs = findViewById(textView);
			txtSetAs.setTypeface(UIApplication.customTitle, Typeface.ITALIC);
		}

		// The activity itself handles all of these clicks in onClick, choosing by view id.
		int[] btnList = {R.id.rlSetAsRingtone, R.id.rlSetAsContact, R.id.rlSetAsNotification, R.id.rlSetAsAlarm,
				R.id.rlShareApp, R.id.rlMoreApps, R.id.txtPrivacyPolicy};
		for (int btnResId : btnList) {
			View btnSetAs = findViewById(btnResId);
			btnSetAs.setOnClickListener(this);
		}

		// The banner loads only when this string resource reads ON, in any letter case.
		if (getString(R.string.adMob_banner_settings_activity).equalsIgnoreCase("ON")) {
			AdsHelper.Companion.getInstance().loadBanner(findViewById(R.id.bannerView), null);
		}

		if (getResources().getBoolean(R.bool.nativesSettings)) {
			// This inflated small native layout is handed to the ad helper; the view delivered
			// back in onNativeReady is the one that gets shown.
			View adView = LayoutInflater.from(this).inflate(R.layout.native_ad_small, null);
			AdsHelper.Companion.getInstance().requestNativeAd(new INativeListener() {
				@Override
				public void onNativeNotReady() {
				}

				@Override
				public void onNativeAdsReady(List<?> list) {
				}

				@Override
				public void onNativeReady(View adView) {
					rlFirstNative = new RelativeLayout(SettingsActivity.this);
					rlFirstNative.setVisibility(View.VISIBLE);
					rlFirstNative.removeAllViews();
					rlFirstNative.addView(adView);

					// Integer division puts the ad in the middle of the list: with 7 children the
					// holder goes in at index 3, ahead of the fourth row.
					int nativePos = llContent.getChildCount() / 2;
					llContent.addView(rlFirstNative, nativePos);
				}
			}, adView);
		}

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			// The four set-as rows share one path and differ only in the RingtoneType value they
			// pass.
			case R.id.rlSetAsRingtone:
				setRingtoneFromExternalStorage(RingtoneType.RINGTONE.getValue());
				break;

			case R.id.rlSetAsContact:
				setRingtoneFromExternalStorage(RingtoneType.CONTACT.getValue());
				break;

			case R.id.rlSetAsNotification:
				setRingtoneFromExternalStorage(RingtoneType.NOTIFICATION.getValue());
				break;

			case R.id.rlSetAsAlarm:
				setRingtoneFromExternalStorage(RingtoneType.ALARM.getValue());
				break;

			case R.id.rlShareApp:
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// The shared text is the store page link built from this app's package name.
				shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
				try {
					startActivity(Intent.createChooser(shareIntent, getString(R.string.share_txt)));
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), getString(R.string.share_error), Toast.LENGTH_SHORT).show();
				}
				break;

			case R.id.rlMoreApps:
				Intent moreAppsIntent = new Intent(Intent.ACTION_VIEW);
				// The market scheme is tried first. If no app handles it, startActivity throws and
				// the web search address for the same publisher string is tried, with a toast if
				// that also fails.
				moreAppsIntent.setData(Uri.parse("market://search?q=pub:" + getString(R.string.moreAppsChannel)));
				try {
					startActivity(moreAppsIntent);
				} catch (Exception e) {
					try {
						moreAppsIntent.setData(Uri.parse("http://play.google.com/store/search?q=pub:" + getString(R.string.moreAppsChannel)));
						startActivity(moreAppsIntent);
					} catch (Exception e1) {
						Toast.makeText(getApplicationContext(), getString(R.string.gp_error), Toast.LENGTH_SHORT).show();
					}
				}
				break;

			case R.id.txtPrivacyPolicy:
				String privacyPolicy = getString(R.string.privacyPolicyUrl);
				// An empty URL resource makes the link do nothing, and a failure to open it is
				// ignored.
				if (privacyPolicy.length() > 0) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicy));
						startActivity(intent);
					} catch (Exception e) {
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Values run 0 to 3. setRingtoneFromExternalStorage treats 0 to 2 as a range of system sound
	 * types, so RINGTONE, NOTIFICATION and ALARM must stay contiguous and below CONTACT.
	 */
	public enum RingtoneType {
		RINGTONE(0),
		NOTIFICATION(1),
		ALARM(2),
		CONTACT(3);

		private final int ringtoneType;

		RingtoneType(int ringtoneType) {
			this.ringtoneType = ringtoneType;
		}

		public int getValue() {
			return ringtoneType;
		}
	}

	/**
	 * Registers the copied file in the media store and returns its content URI, or null on
	 * failure; the display name and title come from the parameter, while the file is found through
	 * the ringtoneNameWithExtension field.
	 */
	private Uri createRingtoneUri(String ringtoneNameWithoutExtension) {
		File file = new File(getExternalFilesDir(android.os.Environment.DIRECTORY_RINGTONES), ringtoneNameWithExtension);
		Uri newUri = null;
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, ringtoneNameWithoutExtension);
		values.put(MediaStore.MediaColumns.TITLE, ringtoneNameWithoutExtension);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.app_name));
		// All three flags are set, so the same entry can serve as a ringtone, notification or
		// alarm, whichever type is then assigned.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
		values.put(MediaStore.Audio.Media.IS_ALARM, true);

		// From Android Q on, the row is inserted with IS_PENDING set to 1 on the primary external
		// volume, the bytes are written through the content resolver, and IS_PENDING is then
		// cleared to 0 so the entry is published only once its content is complete.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.Audio.Media.IS_PENDING, 1);
			Uri collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
			Uri pendingUri = getContentResolver().insert(collection, values);
			if (pendingUri != null) {
				try {
					OutputStream outputStream = getContentResolver().openOutputStream(pendingUri);
					if (outputStream != null) {
						// copyAndClose closes both streams; this finally also closes the output when
						// the file cannot be opened.
						try {
							copyAndClose(new FileInputStream(file), outputStream);
						} finally {
							closeQuietly(outputStream);
						}
					}
					// Clearing drops the earlier columns so this update changes IS_PENDING alone.
					values.clear();
					values.put(MediaStore.Audio.Media.IS_PENDING, 0);
					getContentResolver().update(pendingUri, values, null, null);
					newUri = pendingUri;
				} catch (IOException e) {
					// After an I/O failure the half-written pending row is deleted and newUri
					// stays null.
					getContentResolver().delete(pendingUri, null, null);
				}
			}
		} else {//All older than Q
			try
			{
				// Before Q, the entry refers to the file through its absolute path in the DATA
				// column.
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				Uri fileUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
				if(fileUri != null) {
					// Deleting any row with the same path first means a repeated set replaces the
					// entry instead of adding a second one; any exception leaves newUri null.
					getContentResolver().delete(fileUri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
					newUri = getContentResolver().insert(fileUri, values);
				}
			}
			catch (Exception e)
			{
			}
		}
		return newUri;
	}

	/**
	 * Entry point for the four set-as actions. It remembers the action, passes the permission
	 * checks, copies the asset, then either sets a system default or opens the contact picker.
	 */
	@SuppressWarnings("unused")
	void setRingtoneFromExternalStorage(final int ringtoneType) {
		currentRingtoneType = ringtoneType;
		// When a permission is missing, checkPermissionAndRun has already shown a dialog or prompt
		// and returns false; the action restarts later from a result callback.
		if (checkPermissionAndRun()) {
			try {
				// doCopy has already shown a toast for a failed copy, so returning here just stops
				// the action.
				doCopy(ringtoneNameWithExtension);
			} catch (IOException e1) {
				e1.printStackTrace();
				return;
			}
			// Contacts permission is checked only after the copy succeeds; the retry from
			// onRequestPermissionsResult finds the copied file and skips copying.
			if (currentRingtoneType == RingtoneType.CONTACT.getValue()) {
				if (ContextCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(SettingsActivity.this, new String[]{Manifest.permission.WRITE_CONTACTS}, REQUEST_WRITE_CONTACTS_CODE);
					return;
				}
			}

			// Drops the last four characters, which assumes a dot plus a three-letter extension:
			// "bell.mp3" becomes "bell".
			String ringtoneNameWithoutExtension = ringtoneNameWithExtension.substring(0, ringtoneNameWithExtension.length()-4);

			// The range 0 to 2 covers RINGTONE, NOTIFICATION and ALARM.
			if (currentRingtoneType >= RingtoneType.RINGTONE.getValue() && currentRingtoneType <= RingtoneType.ALARM.getValue()) {
				Uri newUri = createRingtoneUri(ringtoneNameWithoutExtension);

				// The defaults match the RINGTONE case. The chain below picks the RingtoneManager
				// type and success text per value, and any in-range value other than 0 or 1 is
				// treated as alarm.
				int ringtoneTypeInt = RingtoneManager.TYPE_RINGTONE;
				String outputMessage = "'" + ringtoneNameWithoutExtension + "' " + getString(R.string.successfully_set_ringtone);

				if (currentRingtoneType == RingtoneType.RINGTONE.getValue()) {
					ringtoneTypeInt = RingtoneManager.TYPE_RINGTONE;
					outputMessage = "'" + ringtoneNameWithoutExtension + "' " + getString(R.string.successfully_set_ringtone);
				} else if (currentRingtoneType == RingtoneType.NOTIFICATION.getValue()) {
					ringtoneTypeInt = RingtoneManager.TYPE_NOTIFICATION;
					outputMessage = "'" + ringtoneNameWithoutExtension + "' " + getString(R.string.successfully_set_notification);
				} else {
					ringtoneTypeInt = RingtoneManager.TYPE_ALARM;
					outputMessage = "'" + ringtoneNameWithoutExtension + "' " + getString(R.string.successfully_set_alarm);
				}

				try {
					if (newUri == null) {
						Toast.makeText(getApplicationContext(), getString(R.string.error_setting_ringtone), Toast.LENGTH_SHORT).show();
					} else {
						RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneTypeInt, newUri);
						Toast.makeText(getApplicationContext(), outputMessage, Toast.LENGTH_SHORT).show();
						boolean isAdDisplayed = false;
						// nextInt(100) gives 0 to 99, so a frequency of 30 passes for 30 of the
						// 100 values, about 30 percent; 0 never tries an ad and 100 or more always
						// does.
						if (getResources().getInteger(R.integer.setAsInterstitialFrequency) > new Random().nextInt(100)) {
							// If the ad shows, the rater dialog waits for interstitialClosed; if
							// showAd returns false, the dialog shows at once. When the roll fails,
							// neither appears.
							if (AdsHelper.Companion.getInstance().showAd("click", new IAdsListener() {
								@Override
								public void interstitialLoaded(String provider) {
								}

								@Override
								public void interstitialError(String provider) {
								}

								@Override
								public void interstitialClosed(String provider) {
									if (raterDialog != null) {
										raterDialog.show();
									}
								}
							})) {
								isAdDisplayed = true;
							}
							if (!isAdDisplayed) {
								if (raterDialog != null) {
									raterDialog.show();
								}
							}
						}
					}
				} catch (Throwable t) {
					// A throwable from setting the default or from the ad code is logged and gets
					// the same error toast as a null URI.
					Log.d("RINGTONES", "catch exception");
					Toast.makeText(getApplicationContext(), getString(R.string.error_setting_ringtone), Toast.LENGTH_SHORT).show();
				}
				return;
			} else if (currentRingtoneType == RingtoneType.CONTACT.getValue()) {
				// For the contact case, the picker's answer arrives in onActivityResult under
				// request code 73729, where the media entry is created and assigned.
				Intent i = new Intent(Intent.ACTION_PICK);
				i.setType(ContactsContract.Contacts.CONTENT_TYPE);
				startActivityForResult(i, 73729);
			}

		}
	}


	/**
	 * Both prompts are handled alike: a grant restarts the action, and a denial opens a dialog. An
	 * empty grantResults array, from an interrupted prompt, does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (grantResults.length > 0) {
			/* handle permission result for REQUEST_EXTERNAL_STORAGE_CODE */
			if (requestCode == REQUEST_EXTERNAL_STORAGE_CODE) {
				/* permission is granted: retry setting the ringtone */
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromExternalStorage(currentRingtoneType);
				}
				/* permission denied: show an explanation dialog */
				else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
					// Whether the system would show a rationale decides between asking again from
					// a dialog and sending the user to the app details settings screen.
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
						builder  = new AlertDialog.Builder(this);
						builder.setTitle(getString(R.string.permission_denied));
						builder.setMessage(getString(R.string.permission_storage_ringtone));
						builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								ActivityCompat.requestPermissions(SettingsActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE_CODE);
							}
						});
						builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
							}
						});
						// The negative and cancel handlers are empty, so declining ends the flow
						// with nothing set.
						mAlertDialog = builder.show();
					} else{
						// also redirect user to settings for forgotten permissions.
						// Dialog alert with GOTOSETTINGS and CANCEL button
						builder  = new AlertDialog.Builder(this);
						builder.setTitle(getString(R.string.permission_denied));
						builder.setMessage(getString(R.string.permission_storage_ringtone_settings));
						builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener()  {
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);// Open manual settings for this application manually in settings
								Uri uri = Uri.fromParts("package", getPackageName(), null);
								intent.setData(uri);
								// Coming back from settings lands in onActivityResult under this
								// same code, which checks again and retries.
								startActivityForResult(intent, REQUEST_EXTERNAL_STORAGE_CODE);
							}
						});
						builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
							}
						});
						mAlertDialog = builder.show();
					}
				}
			}// end handling REQUEST_EXTERNAL_STORAGE_CODE.

			/* handle permission result for REQUEST_WRITE_CONTACTS_CODE */
			if (requestCode == REQUEST_WRITE_CONTACTS_CODE) {
				/* permission is granted: retry setting the ringtone */
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The restart runs the whole action again; the copy is skipped because the
					// file already exists.
					setRingtoneFromExternalStorage(currentRingtoneType);
				}
				/* permission denied: show an explanation dialog */
				else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_CONTACTS)) {
						builder  = new AlertDialog.Builder(this);
						builder.setTitle(getString(R.string.permission_denied));
						builder.setMessage(getString(R.string.permission_write_contacts));
						builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								ActivityCompat.requestPermissions(SettingsActivity.this, new String[]{Manifest.permission.WRITE_CONTACTS}, REQUEST_WRITE_CONTACTS_CODE);
							}
						});
						builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
							}
						});
						mAlertDialog = builder.show();
					} else{
						// also redirect user to settings for forgotten permissions.
						// Dialog alert with GOTOSETTINGS and CANCEL button
						builder  = new AlertDialog.Builder(this);
						builder.setTitle(getString(R.string.permission_denied));
						builder.setMessage(getString(R.string.permission_write_contacts_settings));
						builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener()  {
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);// Open manual settings for this application manually in settings
								Uri uri = Uri.fromParts("package", getPackageName(), null);
								intent.setData(uri);
								startActivityForResult(intent, REQUEST_WRITE_CONTACTS_CODE);
							}
						});
						builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
							}
						});
						mAlertDialog = builder.show();
					}
				}
			}// end handling REQUEST_WRITE_CONTACTS_CODE.
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/* returning from the app settings screen: retry if storage permission is now granted */
		if (requestCode == REQUEST_EXTERNAL_STORAGE_CODE) {
			// The action is retried only if the permission is granted by now; otherwise coming
			// back does nothing.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromExternalStorage(currentRingtoneType);
			}
		} else if (requestCode == REQUEST_WRITE_SETTINGS_CODE) {
			// Returning from the write-settings screen retries the action, which re-runs the check:
			// the storage prompt follows if that access is still missing.
			setRingtoneFromExternalStorage(currentRingtoneType);
		} else if (requestCode == 73729) {
			// Cancelling the picker gives a result other than RESULT_OK, and nothing happens.
			if (resultCode == Activity.RESULT_OK) {
				try {
					Uri contactData = data.getData();
					if (null != contactData) {

						// The media entry is created only once a contact has been picked, using
						// the same four-character extension strip.
						String ringtoneNameWithoutExtension = ringtoneNameWithExtension.substring(0, ringtoneNameWithExtension.length()-4);
						Uri newUri = createRingtoneUri(ringtoneNameWithoutExtension);

						// The last path segment of the picked contact's URI is used as the contact
						// id in the update URI.
						String id = contactData.getLastPathSegment();
						Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id);
						ContentValues values = new ContentValues();
						// If createRingtoneUri returned null, toString throws and the catch below
						// shows the contact error toast.
						values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, newUri.toString());
						values.put(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, id);
						int rowsUpdated = getContentResolver().update(uri, values, null, null);
						// Zero updated rows means no contact matched the id, which also gets the
						// contact error toast.
						if (rowsUpdated > 0) {
							Toast.makeText(SettingsActivity.this, ringtoneNameWithoutExtension + " " + getString(R.string.successfully_set_ringtone), Toast.LENGTH_SHORT).show();
							// The ad roll runs 500 ms after the success toast, on a Handler tied
							// to the thread that delivers this result.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									if (getResources().getInteger(R.integer.setAsInterstitialFrequency) > new Random().nextInt(100)) {
										AdsHelper.Companion.getInstance().showAd("click", new IAdsListener() {
											@Override
											public void interstitialLoaded(String provider) {
											}

											@Override
											public void interstitialError(String provider) {
											}

											@Override
											public void interstitialClosed(String provider) {
											}
										});
									}
								}
							}, 500);
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.error_setting_ringtone_to_contact), Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), getString(R.string.error_setting_ringtone_to_contact), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/* check the permissions that setting a ringtone needs */
	@SuppressLint("NewApi")
	private boolean checkPermissionAndRun() {
		// Checks write settings first and asks for storage only once that check passes, so at most
		// one prompt or dialog opens per attempt; the result is true only when both are held.
		boolean result = checkSystemWritePermission();

		if (result) {
			// A storage prompt's answer comes back to onRequestPermissionsResult under
			// REQUEST_EXTERNAL_STORAGE_CODE.
			if (!(ContextCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
				ActivityCompat.requestPermissions(SettingsActivity.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE_CODE);
				result = false;
			}
		}
		return result;
	}

	/* Check for WriteSettings Permission */
	@SuppressLint("NewApi")
	private boolean checkSystemWritePermission() {
		boolean retVal = true;

		// Below M there is no per-app check, so the method returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			retVal = Settings.System.canWrite(this);
			if (!retVal) { //permission not granted. MANAGE_WRITE_SETTINGS is not a runtime permission and can be only given using the settings.
				builder  = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.permission_denied));
				builder.setMessage(getString(R.string.permission_writesettings_ringtone_settings));
				builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener()  {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);// Open manual settings for this application manually in settings
						Uri uri = Uri.parse("package:" + getPackageName());
						intent.setData(uri);
						// The return from this screen arrives under REQUEST_WRITE_SETTINGS_CODE
						// and retries the whole action.
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS_CODE);
					}
				});
				builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				});
				mAlertDialog = builder.show();
			}
		}

		return retVal;
	}

	@Override
	public void onBackPressed() {
		// Uses the same percentage roll as the set actions, with backInterstitialFrequency.
		if (getResources().getInteger(R.integer.backInterstitialFrequency) > new Random().nextInt(100)) {
			// If the ad shows, leaving is delayed until interstitialClosed; if showAd returns
			// false, the activity goes back at once. SettingsActivity.super reaches Activity's
			// handler from the listener rather than re-entering this override.
			if (!AdsHelper.Companion.getInstance().showAd("click", new IAdsListener() {
				@Override
				public void interstitialLoaded(String s) {
				}

				@Override
				public void interstitialError(String s) {

				}

				@Override
				public void interstitialClosed(String s) {
					SettingsActivity.super.onBackPressed();
				}
			})) {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Copies a file
	 */
	private void doCopy(String fileName) throws IOException {

		// An existing copy is reused, so each file name is copied from the assets once and later
		// sets go straight to registration.
		if (new File(getExternalFilesDir(android.os.Environment.DIRECTORY_RINGTONES) + File.separator + fileName).exists()) {
			return;
		}

		AssetManager assetManager = getAssets();
		InputStream inputStream;
		try {
			// Assets are read from the "ringtones" folder. A failure to open or copy shows a toast,
			// drops a partial copy and is rethrown, so the caller stops.
			inputStream = assetManager.open("ringtones" + File.separator + fileName);
			copyAndClose(inputStream, new FileOutputStream(getExternalFilesDir(android.os.Environment.DIRECTORY_RINGTONES) + File.separator + fileName));
		} catch (IOException e) {
			new File(getExternalFilesDir(android.os.Environment.DIRECTORY_RINGTONES) + File.separator + fileName).delete();
			Toast.makeText(this, getString(R.string.sdcard_error), Toast.LENGTH_LONG).show();
			throw e;
		}
	}

	/**
	 * Skips null and swallows close errors, so it can run in finally blocks without hiding an
	 * earlier exception.
	 */
	public static void closeQuietly(OutputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}

	public static void closeQuietly(InputStream inputStream) {
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Both streams are closed after the copy, whether or not it fails, and close errors are ignored.
	 */
	public static void copyAndClose(InputStream inputStream, OutputStream outputStream) throws IOException {
		// An exception from copy still reaches the caller after both closes have run.
		try {
			copy(inputStream, outputStream);
		} finally {
			closeQuietly(inputStream);
			closeQuietly(outputStream);
		}
	}

	/**
	 * Reads up to 1024 bytes per call and writes exactly the count read, until read returns -1; a
	 * 2500-byte stream could arrive as 1024, 1024 and 452. Neither stream is closed here.
	 */
	public static void copy(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[1024];
		while (true) {
			int bytesRead = input.read(buffer);
			if (-1 == bytesRead)
				break;
			output.write(buffer, 0, bytesRead);
		}
	}
}
