/*
 * Handles each alarm broadcast: a short toast and a two-second vibration, then a BackupTask
 * started on its own thread, then the current time saved as the last backup time in default shared
 * preferences.
 */
package it.pelnovex.passwordid.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;

import it.pelnovex.common.logger.LogFacade;
import it.pelnovex.passwordid.LoggerSetup;
import it.pelnovex.passwords.R;

public class RepeatingAlarmBackup extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        LoggerSetup.init();
        Toast.makeText(context, R.string.repeating_received, Toast.LENGTH_SHORT).show();
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(2000);

        // BackupTask sleeps and writes files, so it runs on a separate thread and onReceive
        // returns without waiting for it.
        Thread backup = new Thread(new BackupTask(context));
        backup.start();

        try {
            Context ctx = context.getApplicationContext();
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            // The time is saved when the backup starts, whatever its outcome, even if it is
            // skipped. apply() writes in the background, and any exception here is logged and
            // reported rather than thrown.
            editor.putLong(ctx.getString(R.string.prefs_key_lastBackupTime), System.currentTimeMillis());
            editor.apply();
        } catch (Exception e) {
            LogFacade.errorDefault(e.getMessage());
            FirebaseCrash.report(e);
        }
    }
}
