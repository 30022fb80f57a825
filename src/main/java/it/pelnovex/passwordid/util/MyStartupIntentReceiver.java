/*
 * Re-arms the repeating backup alarm whenever this broadcast arrives, and logs that it is
 * rescheduling after a device restart. If the session reports automatic backup as enabled, it
 * cancels any alarm aimed at RepeatingAlarmBackup and sets a repeating one whose period is the
 * configured number of days. The first run comes 15 seconds from now when a backup is already
 * overdue, or one period after the last backup otherwise. A toast reports the outcome.
 */
package it.pelnovex.passwordid.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import it.pelnovex.common.logger.LogFacade;
import it.pelnovex.passwordid.LoggerSetup;
import it.pelnovex.passwordid.FingerprintSessionManager;

import java.util.Calendar;

public class MyStartupIntentReceiver extends BroadcastReceiver {
    /**
     * Last toast shown by this instance, so that a new one replaces it.
     */
    Toast t;

    @Override
    public void onReceive(final Context context, Intent intent) {
        LoggerSetup.init();
        String messaggio = "";
        LogFacade.info("Backup rischedulato per riavvio dispositivo");
        if(FingerprintSessionManager.getSessionManager().reloadAutomaticBackup(context)) {

            Intent alarmIntentBroadcast = new Intent(context.getApplicationContext(), RepeatingAlarmBackup.class);
            PendingIntent pendingBroadcast = PendingIntent.getBroadcast(context.getApplicationContext(), 0, alarmIntentBroadcast, 0);
            Calendar calendar = Calendar.getInstance();

            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Cancelling with an equal PendingIntent removes an alarm set earlier for the same
            // receiver, so the new schedule never stacks on top of an old one.
            manager.cancel(pendingBroadcast);

            // verifica se ha gia' eseguito il backup per il numero di giorni specificato
            long timeLastBackupPerformed = FingerprintSessionManager.getSessionManager().reloadLastBackupTime(context);
            // Days become milliseconds, and the 24L factor keeps the product in long arithmetic.
            // For 3 days that is 3*24*60*60*1000 = 259,200,000 ms, so with the last backup at time
            // T a backup is overdue once now passes T + 259,200,000.
            if (System.currentTimeMillis()
                    > timeLastBackupPerformed +
                    (FingerprintSessionManager.getSessionManager().reloadBackupEveryDays(context) * 24L * 60L * 60L * 1000L)) {
                messaggio = "Il backup sara' attivo tra 15 secondi e dopo ogni " + FingerprintSessionManager.getSessionManager().reloadBackupEveryDays(context) + "giorni";
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.add(Calendar.SECOND, 15);
                // Overdue case: first run in 15 seconds, then once every period.
                manager.setRepeating(AlarmManager.RTC_WAKEUP,
                        calendar.getTimeInMillis(),
                        (FingerprintSessionManager.getSessionManager().reloadBackupEveryDays(context) * 24L * 60L * 60L * 1000L), pendingBroadcast);
            } else {
                // Not yet due: first run exactly one period after the last backup, which is T +
                // 259,200,000 for 3 days.
                calendar.setTimeInMillis(timeLastBackupPerformed + (FingerprintSessionManager.getSessionManager().reloadBackupEveryDays(context) * 24L * 60L * 60L * 1000L));
                messaggio = "Il backup automatico e' previsto il " + calendar.getTime();
                manager.setRepeating(AlarmManager.RTC_WAKEUP,
                        calendar.getTimeInMillis(),
                        (FingerprintSessionManager.getSessionManager().reloadBackupEveryDays(context) * 24L * 60L * 60L * 1000L), pendingBroadcast);
            }
        }
        // Runs whether or not an alarm was set; with automatic backup off, the message keeps its
        // initial value.
        if (t != null) {
            t.cancel();
        }
        t = Toast.makeText(context, messaggio, Toast.LENGTH_LONG);
        t.show();
    }
}
