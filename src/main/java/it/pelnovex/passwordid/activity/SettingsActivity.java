/*
 * Runs the settings screen: preference headers load two fragments, and changed values are pushed
 * into the shared FingerprintSessionManager singleton, which the activity's lifecycle hooks also
 * drive. The activity listens for preference changes only between onResume and onPause, and reacts
 * by reloading session data, rescheduling or cancelling a repeating backup alarm, or updating the
 * logoff and login-timeout fields. onStart and onUserInteraction restart the disconnect timer, and
 * onCreate, onRestart and onResume request authentication when connectionState calls for it.
 * onPostCreate puts a Toolbar into the platform's preference layout, and both fragments use one
 * static listener to keep each summary showing its current value.
 */
package it.pelnovex.passwordid.activity;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;

import it.pelnovex.common.logger.LogFacade;
import it.pelnovex.passwordid.DelegatePreferenceActivity;
import it.pelnovex.passwordid.FingerprintSessionManager;
import it.pelnovex.passwordid.util.RepeatingAlarmBackup;
import it.pelnovex.passwords.R;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SettingsActivity extends DelegatePreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Set true in onCreate and false in onDestroy; volatile, so a read from another thread sees
	 * the latest value.
	 */
	public volatile boolean alive;
	/**
	 * The single toast owned by this activity; every path that shows a message cancels the
	 * previous toast first, so messages replace each other instead of queueing.
	 */
	Toast toast;
	/**
	 * Checked and then cleared in every onPause; when true, it marks the session manager's
	 * firstActivity flag.
	 */
	boolean pendingLock = false;
	/**
	 * True from onSaveInstanceState until the next onRestart.
	 */
	public boolean instanceStateSaved = false;
	/**
	 * Replaces the repeating RTC_WAKEUP alarm that broadcasts to RepeatingAlarmBackup every
	 * backupingDays days. The first trigger is based on the stored last backup time. Example with
	 * 7 days: if the last backup was 3 days ago, the alarm first fires 4 days from now; if it was
	 * 10 days ago, the backup is overdue and fires 30 seconds from now.
	 */
	private void scheduleBackup(long backupingDays) {
		android.content.Context ctx = getApplicationContext();
		Intent backupIntent = new Intent(ctx, RepeatingAlarmBackup.class);
		// Request code 0 and no flags. The disable branch of onSharedPreferenceChanged builds an
		// equal intent, so its cancel call matches the alarm set here.
		PendingIntent pendingBackupIntent = PendingIntent.getBroadcast(ctx, 0,
				backupIntent, 0);
		String toastMessage;
		Calendar calendar = Calendar.getInstance();
		AlarmManager alarmManager = (AlarmManager) (this.getSystemService(Context.ALARM_SERVICE));
		// Cancelling first makes an interval change replace the existing alarm rather than add a
		// second one.
		alarmManager.cancel(pendingBackupIntent);

		long previousBackupTime=FingerprintSessionManager.getSessionManager().reloadLastBackupTime(this);
		
		// backupingDays is a long, so the product with INTERVAL_DAY is computed in long
		// arithmetic.
		if (System.currentTimeMillis() > previousBackupTime + backupingDays * AlarmManager.INTERVAL_DAY) {
			//vado in backup subito
			 long timeInMillis=System.currentTimeMillis();
			 calendar.setTimeInMillis(timeInMillis);
			 calendar.add(Calendar.SECOND, 30);// tra 30 secondi
			 alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
					 calendar.getTimeInMillis(), backupingDays
						* AlarmManager.INTERVAL_DAY, pendingBackupIntent);
			 // The overdue branch reports the interval in days, not a date.
			 toastMessage = FingerprintSessionManager.getSessionManager().preferenceStore.getFormattedString(R.string.msg_next_backup_on_enabled,
						backupingDays);
				
				
		}else{
			// Because the overdue test failed, this sum is still in the future, so the first
			// trigger keeps the original schedule.
			long timeInMillis = previousBackupTime+ backupingDays * AlarmManager.INTERVAL_DAY;
			
			 calendar.setTimeInMillis(timeInMillis);
			
			
				 alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
						 calendar.getTimeInMillis(), backupingDays
							* AlarmManager.INTERVAL_DAY, pendingBackupIntent);
			 toastMessage = FingerprintSessionManager.getSessionManager().preferenceStore.getFormattedString(
						R.string.msg_next_backup, calendar.getTime());
				
			
			
		}
		
	
		
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(getApplicationContext(), toastMessage,
				Toast.LENGTH_LONG);
		toast.show();
	}
	/**
	 * Clears connectionState to 0 and restarts the disconnect timer. The fingerprint dialog is
	 * dismissed only while resumed, but the reference is dropped in every case.
	 */
	public final void resetSession() {
		FingerprintSessionManager.getSessionManager().connectionState = 0;
		FingerprintSessionManager.resetDisconnectTimer(this);
		if (FingerprintSessionManager.getSessionManager().fingerprintDialog!=null && FingerprintSessionManager.getSessionManager().fingerprintDialog.isResumed()) {
			FingerprintSessionManager.getSessionManager().fingerprintDialog.dismiss();
		}
		FingerprintSessionManager.getSessionManager().fingerprintDialog = null;
	}
	/**
	 * Only PreferenceFragment and this activity's two nested fragments may be loaded from headers;
	 * any other fragment name is refused.
	 */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		return PreferenceFragment.class.getName().equals(fragmentName)
				|| GeneralPreferenceFragment.class.getName().equals(
						fragmentName)
				|| BackupPreferenceFragment.class.getName().equals(fragmentName);
	}
	/**
	 * One static listener shared by both fragments. It returns true, so each new value is always
	 * stored. A ListPreference shows the entry label matching the value, or no summary when the
	 * value isn't in its list; any other preference shows the value's string form.
	 */
	private static Preference.OnPreferenceChangeListener summaryListener=new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object value) {
				// The fragments also pass Integer and Date values, so toString yields text such as
				// "10" or the Date's default format.
				String strValue = value.toString();

				if (preference instanceof ListPreference) {
					// For list preferences, look up the correct display value in
					// the preference's 'entries' list.
					ListPreference listPreference = (ListPreference) preference;
					int index = listPreference.findIndexOfValue(strValue);

					// Set the summary to reflect the new value.
					preference.setSummary(
							index >= 0
									? listPreference.getEntries()[index]
									: null);

				} else {
					// For all other preferences, set the summary to the value's
					// simple string representation.
					preference.setSummary(strValue);
				}
				return true;
			}
		};
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.pref_headers, target);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The support action bar comes from the delegate and may be null, so every call on it is
		// guarded.
		ActionBar actionBar = super.getDelegate().getSupportActionBar();
		if (actionBar != null) {

			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getString(R.string.app_name));
			actionBar.setSubtitle(getString(R.string.title_activity_settings));
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				actionBar.setElevation(4); 
			}

		}
		alive = true;

		// After the activity is recreated, restores the password that onSaveInstanceState put in
		// the bundle.
		if ((savedInstanceState != null) && (FingerprintSessionManager.getSessionManager().password== "")) {
			FingerprintSessionManager.getSessionManager().password = savedInstanceState.getString("password");

		}
		if (FingerprintSessionManager.getSessionManager().connectionState != 0) {
			// The request shows its dialog on the current activity, which a new process has not set.
			FingerprintSessionManager.currentActivity = this;
			FingerprintSessionManager.getSessionManager().requestAuthentication("richiestadoporiaccenzioneschermo");
		}

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		alive = false;
	}
	/**
	 * Both panes are shown only on xlarge screens.
	 */
	@Override
	public boolean onIsMultiPane() {
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		// The Up arrow acts exactly like the back button.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			result = true;

		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	@Override
	protected void onPause() {
		super.onPause();
		if (pendingLock) {
			FingerprintSessionManager.getSessionManager().firstActivity = true;
		}

		pendingLock = false;
		// From here until the next onResume, preference changes are not handled by this activity.
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// preferenceStore must exist before the two getString calls below, so it is initialised
		// here when missing.
		if (FingerprintSessionManager.getSessionManager().preferenceStore == null) {
			FingerprintSessionManager.getSessionManager().initActivity(this);
		}
		
		
		
		
		String title=FingerprintSessionManager.getSessionManager().preferenceStore.getString(R.string.app_name);
		String subTitle=FingerprintSessionManager.getSessionManager().preferenceStore.getString(R.string.title_activity_settings);
		
	  Toolbar	mToolBar;
		
		Window window=getWindow();
		
		// The next three steps make the status bar opaque and, on M and later, draw it in the
		// theme-resolved blue colour.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			window.setStatusBarColor(getResources().getColor(R.color.color_blue_scuro, getTheme()));
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Walks three parents up from the list view and expects a LinearLayout there; a
			// different platform layout would throw ClassCastException. The toolbar goes in at
			// index 0, so it sits above the list.
			LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
			root.setFitsSystemWindows(true);
			mToolBar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar, root, false);
			root.addView(mToolBar, 0);
		} else {
			// Older path: the content ListView is taken out, padded down by the toolbar height,
			// and re-added. The toolbar is added last, so it is drawn on top of the padded area.
			ViewGroup root = findViewById(android.R.id.content);
			ListView content = (ListView) root.getChildAt(0);
			root.removeAllViews();
			mToolBar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar, root, false);
			int height;
			TypedValue tv = new TypedValue();
			// If actionBarSize doesn't resolve, getHeight is used, which is 0 before layout, and
			// then no padding is added.
			if (getTheme().resolveAttribute(android.support.design.R.attr.actionBarSize, tv, true)) {
				height = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
			} else {
				height = mToolBar.getHeight();
			}
			content.setPadding(0, height, 0, 0);
			root.addView(content);
			root.addView(mToolBar);
		}
		if (mToolBar != null) {
			mToolBar.setTitle(title);
			mToolBar.setSubtitle(subTitle);
			mToolBar.setNavigationIcon(R.drawable.ic_action_back);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				mToolBar.setElevation(4); 
			}
			
			mToolBar.setFitsSystemWindows(true);
			// The toolbar's navigation icon acts as back, matching the home case in
			// onOptionsItemSelected.
			mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					SettingsActivity.this.onBackPressed();
				}
			});
		} 
		
	}
	@Override
	public void onRestart() {
		instanceStateSaved = false;
		// Authentication is requested before super.onRestart when connectionState is 1999.
		// onResume repeats the same check.
		if (FingerprintSessionManager.getSessionManager().connectionState == 1999) {
			FingerprintSessionManager.getSessionManager().requestAuthentication("richiestadoporiaccenzioneschermo");
		}
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		PreferenceManager.getDefaultSharedPreferences(this)
				.registerOnSharedPreferenceChangeListener(this);
		if (FingerprintSessionManager.getSessionManager().connectionState == 1999) {
			FingerprintSessionManager.getSessionManager().requestAuthentication("richiestadoporiaccenzioneschermo");
		}
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that onCreate can restore it into the session manager if the process is
		// recreated.
		outState.putString("password", FingerprintSessionManager.getSessionManager().password);
		instanceStateSaved = true;
	}
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		
		// Reloading first makes the session fields current, so they can serve as the defaults for
		// the reads below.
		FingerprintSessionManager.getSessionManager().reloadPreferences();

			boolean automaticBackup = FingerprintSessionManager.getSessionManager().automaticBackup; 
			String backupEveryDaysString =String.valueOf( FingerprintSessionManager.getSessionManager().backupEveryNumDays); 
		long backupDays;
		
		boolean automaticBackupFromPref;
		
		
		try {
			
			// Both values are read for every key, not just the backup keys. If the days value
			// fails to parse (for example "abc" gives NumberFormatException), the error is logged,
			// toasted and reported, and the method returns without handling any key, including
			// unrelated ones.
			automaticBackupFromPref=sharedPreferences.getBoolean("automatic_backup",
					automaticBackup);
			
			backupDays=Integer.parseInt(sharedPreferences.getString(
					getApplicationContext().getString(
							R.string.prefs_key_backupEveryNumDays),
					backupEveryDaysString));
			
		} catch (Exception e) {
			//invalid preferences
			LogFacade.errorDefault("SettingsActivity::onSharedPreferenceChanged errore = "+
					e.getMessage());
			if (toast != null) {
				toast.cancel();
			}
			toast = Toast.makeText(getApplicationContext(), e.getMessage(),
					Toast.LENGTH_LONG);
				toast.show();
				FirebaseCrash.report(e);
			return;
		}
			
			// Changing either list-size limit reloads all data and clears the current selections.
			if (getString(R.string.prefs_key_maxMostUsed).equals(key)) {
				//rilancio la lettura dei dati
				FingerprintSessionManager.getSessionManager().reloadAllAndClearSelections();
			}else if  (getString(R.string.prefs_key_maxLastUsed).equals(key)) {
				//rilancio la lettura dei dati
				FingerprintSessionManager.getSessionManager().reloadAllAndClearSelections();
			} else
			if ("automatic_backup".equals(key)) {
			// Turning automatic backup on schedules it with the days value just read.
			if (automaticBackupFromPref) {// abilito lo schedule
				scheduleBackup(backupDays);
				

			} else// cancello lo schedule
			{
				// Builds a PendingIntent equal to the one in scheduleBackup, so the cancel removes
				// that alarm.
				Context ctx = getApplicationContext();
				Intent backupIntent = new Intent(ctx,
						RepeatingAlarmBackup.class);
				PendingIntent pendingBackupIntent = PendingIntent.getBroadcast(
						ctx, 0, backupIntent, 0);
				AlarmManager alarmManager = (AlarmManager) (this
						.getSystemService(Context.ALARM_SERVICE));
				alarmManager.cancel(pendingBackupIntent);
				if (toast != null) {
					toast.cancel();
				}
				toast = Toast.makeText(getApplicationContext(),
						R.string.msg_scheduled_backup_disabled,
						Toast.LENGTH_LONG);
				toast.show();
			}
		} else if ("backup_every_num_days".equals(key)) {
			
			// A new interval resets the alarm only while automatic backup is enabled; otherwise
			// the value is just stored.
			if (automaticBackupFromPref) {// reset next backup
											// time
				scheduleBackup(backupDays);

				
			}

		}else if (getString(R.string.key_prefs_automaticlogoff_onscreen_off).equals(key)) {
			// The session's current value is the fallback if the key has no stored value.
			boolean logoffOnScreenOff = FingerprintSessionManager.getSessionManager().logoffOnScreenOff; 
			try {
				logoffOnScreenOff=sharedPreferences.getBoolean(key,
						logoffOnScreenOff);
				FingerprintSessionManager.getSessionManager().logoffOnScreenOff=logoffOnScreenOff;
			} catch (Exception e) {
				//invalid preferences
				LogFacade.errorDefault("SettingsActivity::onSharedPreferenceChanged errore = "
						+ e.getMessage());
				if (toast != null) {
					toast.cancel();
				}
				toast = Toast.makeText(getApplicationContext(),
						e.getMessage(), Toast.LENGTH_LONG);
					toast.show();
					FirebaseCrash.report(e);
				
			}
		}else if (getString(R.string.prefs_key_timeoutlogin).equals(key)) {
			// The timeout is stored as a string, parsed as a long, then pushed to the session. The
			// disconnect timer is restarted on currentActivity, which may be a different activity
			// from this one.
			long timeoutSeconds = FingerprintSessionManager.getSessionManager().loginTimeoutSeconds; 
		try {
			timeoutSeconds=Long.parseLong(sharedPreferences.getString(key,
					String.valueOf( timeoutSeconds)));
			FingerprintSessionManager.getSessionManager().loginTimeoutSeconds=timeoutSeconds;
			FingerprintSessionManager.resetDisconnectTimer(FingerprintSessionManager.currentActivity);
		} catch (Exception e) {
			//invalid preferences
			LogFacade.errorDefault("SettingsActivity::onSharedPreferenceChanged errore = "
					+ e.getMessage());
			if (toast != null) {
				toast.cancel();
			}
			toast = Toast.makeText(getApplicationContext(),
					e.getMessage(), Toast.LENGTH_LONG);
				toast.show();
				FirebaseCrash.report(e);
			
		}
			
	}
			
			
			
			
			
	}
	@Override
	protected void onStart() {
		
		// Restarting the disconnect timer before super.onStart covers returns to this screen.
		FingerprintSessionManager.resetDisconnectTimer(this);
		super.onStart();
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Each touch or key restarts the disconnect timer, so the login timeout counts from the
		// last interaction.
		FingerprintSessionManager.resetDisconnectTimer(this);

	}
	
	/**
	 * This fragment shows backup preferences only.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class BackupPreferenceFragment extends PreferenceFragment {
		/**
		 * Loads the backup preferences and binds each preference to summaryListener. It then calls
		 * the listener once with the stored value, so summaries are correct before any change is
		 * made.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_backup);
			setHasOptionsMenu(true);

			// Bind the summaries of the preferences to their values. When
			// their values change, their summaries are updated to reflect
			// the new value.
			Preference backupEveryNumDays = findPreference(getString(R.string.prefs_key_backupEveryNumDays));
			backupEveryNumDays.setOnPreferenceChangeListener(summaryListener);
			summaryListener.onPreferenceChange(
					backupEveryNumDays,
					PreferenceManager.getDefaultSharedPreferences(
							backupEveryNumDays.getContext()).getString(
							backupEveryNumDays.getKey(), ""));
			
			Preference backupLevels = findPreference(getString(R.string.prefs_key_backupDepth));
			backupLevels.setOnPreferenceChangeListener(summaryListener);
			summaryListener.onPreferenceChange(
					backupLevels,
					PreferenceManager.getDefaultSharedPreferences(
							backupLevels.getContext()).getString(
							backupLevels.getKey(), ""));
			// The last backup time is stored as a long. With no stored value it defaults to 0,
			// which appears as the epoch date.
			Preference lastBackupTimePref = findPreference(getString(R.string.prefs_key_lastBackupTime));
			lastBackupTimePref.setOnPreferenceChangeListener(summaryListener);
			summaryListener.onPreferenceChange(
					lastBackupTimePref,new Date(PreferenceManager.getDefaultSharedPreferences(
							lastBackupTimePref.getContext()).getLong(
							lastBackupTimePref.getKey(), 0)));

		}

		/**
		 * Up starts a new SettingsActivity instead of popping the fragment.
		 */
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean result;
			int id = item.getItemId();
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				result = true;
			} else {
				result = super.onOptionsItemSelected(item);
			}
			return result;
		}

		
	}
	/**
	 * This fragment shows general preferences only.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class GeneralPreferenceFragment extends PreferenceFragment {

		/**
		 * Same binding pattern as the backup fragment. The two timeouts are read as strings, the
		 * two list limits as ints defaulting to 10, and the communication timeout as an int
		 * defaulting to 5.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_general);
			setHasOptionsMenu(true);

			// Bind the summaries of the preferences to their values. When
			// their values change, their summaries are updated to reflect
			// the new value.
			Preference timeout = findPreference(getString(R.string.prefs_key_timeoutlogin));
			timeout.setOnPreferenceChangeListener(summaryListener);
			summaryListener.onPreferenceChange(
					timeout,
					PreferenceManager.getDefaultSharedPreferences(
							timeout.getContext()).getString(timeout.getKey(),
							""));
			Preference timeoutSincro = findPreference(getString(R.string.prefs_key_timeoutSincro));
			timeoutSincro.setOnPreferenceChangeListener(summaryListener);
			summaryListener.onPreferenceChange(
					timeoutSincro,
					PreferenceManager.getDefaultSharedPreferences(
							timeoutSincro.getContext()).getString(timeoutSincro.getKey(),
							""));
			Preference maxMostUsedPref = findPreference(getString(R.string.prefs_key_maxMostUsed));
			maxMostUsedPref.setOnPreferenceChangeListener(summaryListener);
			summaryListener.onPreferenceChange(
					maxMostUsedPref,
					PreferenceManager.getDefaultSharedPreferences(
							maxMostUsedPref.getContext()).getInt(maxMostUsedPref.getKey(),
									10));
			
			Preference maxLastUsedPref = findPreference(getString(R.string.prefs_key_maxLastUsed));
			maxLastUsedPref.setOnPreferenceChangeListener(summaryListener);
			summaryListener.onPreferenceChange(
					maxLastUsedPref,
					PreferenceManager.getDefaultSharedPreferences(
							maxLastUsedPref.getContext()).getInt(maxLastUsedPref.getKey(),
									10));
			
			Preference key_prefs_time_out_sincro_comunication = findPreference(getString(R.string.prefs_key_time_out_sincro_comunication));
			key_prefs_time_out_sincro_comunication.setOnPreferenceChangeListener(summaryListener);
			summaryListener.onPreferenceChange(
					key_prefs_time_out_sincro_comunication,
					PreferenceManager.getDefaultSharedPreferences(
							key_prefs_time_out_sincro_comunication.getContext()).getInt(key_prefs_time_out_sincro_comunication.getKey(),
									5));
		}

		

		/**
		 * Same behaviour as the backup fragment: Up opens a fresh SettingsActivity.
		 */
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean result;
			int id = item.getItemId();
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				result = true;
			} else {
				result = super.onOptionsItemSelected(item);
			}
			return result;
		}

		
	}
	
}
