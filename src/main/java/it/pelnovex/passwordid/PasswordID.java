/*
 * Application class that installs multidex, stores itself for static context access, sets up
 * logging and, if automatic backup is enabled, reschedules the repeating backup alarm on every
 * start. The alarm fires RepeatingAlarmBackup every configured number of days, timed from the last
 * backup.
 */
package it.pelnovex.passwordid;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.google.android.gms.analytics.Tracker;

import it.pelnovex.common.logger.LogFacade;
import it.pelnovex.passwordid.util.RepeatingAlarmBackup;

import java.util.Calendar;
import java.util.HashMap;

public class PasswordID extends MultiDexApplication {

	private static Application application;
	public static int counter = 0;

	public static Application getApplication() {
		return application;
	}
	
    /**
     * Throws NullPointerException if called before onCreate has set application; FileLogger calls
     * this and falls back when it throws.
     */
    public static Context getAppContext() {
        return PasswordID.application.getApplicationContext();
    }

	
	
	HashMap<Object, Tracker> trackers = new HashMap<Object, Tracker>();

	// AGGIUNTO PER IL MULTIDEX
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before LoggerSetup.init so the file logger can read the app name through
		// getAppContext.
		PasswordID.application = this;
		LoggerSetup.init();
		LogFacade.info("INIZIO APPLICAZIONE");

		FingerprintSessionManager session = FingerprintSessionManager
				.getSessionManager();
		
		if (session.reloadAutomaticBackup(this)) {
			LogFacade.info("Backup rischedulato per riavvio applicazione");

			Intent alarmIntent = new Intent(
					PasswordID.application.getApplicationContext(),
					RepeatingAlarmBackup.class);

			PendingIntent pendingAlarmIntent = PendingIntent
					.getBroadcast(
							PasswordID.application.getApplicationContext(), 0,
							alarmIntent, 0);

			if (pendingAlarmIntent == null) {
				LogFacade
						.info("Backup non rischedulato per riavvio applicazione perche' gia' schedulato");
			} else {
				Calendar futureDate = Calendar.getInstance();
				
				AlarmManager rischedulazioneAllarme = (AlarmManager) PasswordID.application.getSystemService(Context.ALARM_SERVICE);
				// Any alarm already set for the same intent is cancelled first so only one
				// schedule stays active.
				rischedulazioneAllarme.cancel(pendingAlarmIntent);
				
				long dataUltimoBackup = session.reloadLastBackupTime(this);
				LogFacade.info("ultimo backup effettuato  il " + dataUltimoBackup);
				LogFacade.info("orario attuale " + System.currentTimeMillis());
								
				// Example: with a 7-day interval and the last backup 10 days ago, the due time has
				// passed, so the first backup runs in 15 seconds and then every 7 days; if it was
				// 3 days ago, the first run is at last backup plus 7 days.
				if (System.currentTimeMillis() > dataUltimoBackup + (FingerprintSessionManager.getSessionManager().reloadBackupEveryDays(this) * AlarmManager.INTERVAL_DAY))
				{
					// bisogna eseguire subito il backup
					LogFacade.info("effettuo un backup tra 15 secondi e rischedulo il prossimo tra giorni " + FingerprintSessionManager.getSessionManager().reloadBackupEveryDays(this));
					
					futureDate.setTimeInMillis(System.currentTimeMillis());
					futureDate.add(Calendar.SECOND, 15);
							
					rischedulazioneAllarme.setRepeating(AlarmManager.RTC_WAKEUP,  futureDate.getTimeInMillis(), FingerprintSessionManager.getSessionManager().reloadBackupEveryDays(this) * AlarmManager.INTERVAL_DAY, pendingAlarmIntent);
				}	
				else
				{
					futureDate.setTimeInMillis(dataUltimoBackup + (FingerprintSessionManager.getSessionManager().reloadBackupEveryDays(this) * AlarmManager.INTERVAL_DAY));
					LogFacade.info("Il backup automatico e' previsto il " + futureDate.getTime());
					
					rischedulazioneAllarme.setRepeating(
									AlarmManager.RTC_WAKEUP, 
									futureDate.getTimeInMillis(), // uso una Calendar con la data corretta di scadenza successiva
									FingerprintSessionManager.getSessionManager().reloadBackupEveryDays(this) * AlarmManager.INTERVAL_DAY, 
									pendingAlarmIntent);

				}
								
			}
		}


		
	}

}
