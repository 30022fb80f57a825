/*
 * Runs one backup of the stored data to CSV files on external storage, and blocks while doing it,
 * so it belongs on a worker thread. run() first calls initBackup(), which refreshes the session
 * data and purchase state and returns whether backup is allowed. Only then does it show a progress
 * notification, write the backup and clean up older backup files. It then updates that same
 * notification with the outcome.
 */
package it.pelnovex.passwordid.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.TaskStackBuilder;

import com.google.firebase.crash.FirebaseCrash;

import it.pelnovex.common.logger.LogFacade;
import it.pelnovex.common.encoding.StringDecoder;
import it.pelnovex.passwordid.FingerprintSessionManager;
import it.pelnovex.passwordid.LoggerSetup;
import it.pelnovex.passwordid.PasswordID;
import it.pelnovex.passwordid.activity.MainActivity;
import it.pelnovex.passwordid.backup.CsvBackup;
import it.pelnovex.passwordid.helpers.NotificationHelper;
import it.pelnovex.passwords.R;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class BackupTask implements Runnable {

    int retryCount = 0;

    DateFormat DATEFORMAT = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault());

    int state;
    int attempts = 0;
    private Context appContext;
    private String charsetName = "UTF8";
    private Context context = null;

    Notification.Builder notification;
    private NotificationHelper notifier;

    public BackupTask(Context context) {
        this.context = context;
        LoggerSetup.init();
        state = 0;
    }

    /**
     * Reloads the data and the purchase state, then tells whether the backup is enabled.
     */
    private boolean initBackup() {
        // run() reads appContext for every string and notification, so initBackup() must have been
        // called before any of that.
        appContext = PasswordID.getAppContext();
        // The reload is posted to the main looper rather than called here, so it runs later on the
        // UI thread, not on this worker thread.
        new Handler(Looper.getMainLooper()).post(FingerprintSessionManager::reloadEverything);
        PurchaseManager pm = new PurchaseManager(null, null);
        // A billing helper is attached to a fresh PurchaseManager and its setup is started;
        // RefreshOnSetupListener receives the setup result for that same manager.
        pm.billingHelper = new BillingHelper(PasswordID.getAppContext(),
                StringDecoder.decode("LicjIqNrshfUaeIoccTP/2ItWLk98FjcgMM8CW4VgFYdAhMDRDcv2IdHHULAjvtJpoZ+gL+k9rjYoHV53yGtT97rBNaRjoPHnH4uK4ysJXFOUW1CQidPHrPiefymzDOfC5SMKVbFG880fk55RJolqU296vnZZ6IA4YHekD2Xo6lClxKwZfzh0p30h4GSbeIZND3T71UwhLQxfzBgh7mxiprzyZT0TpekWwH38DFKRVZFU00ISIAljvUDyvQM870d6szgpc+hnL55gf6xKOqUthYoo62bZaroNy9HcDvOP+j/gq09AeufNFfE5+PdJSXLnWjT5NGtcfqw2vKXPCvJVeJcIQcMkyrnJSEpK+OrKiMfIyMtJi8nIPJXiWsBpzKHJREjA+Br"));
        pm.billingHelper.enableLogging();
        pm.billingHelper.startSetup(new RefreshOnSetupListener(pm));
        // Pauses this thread five seconds so the posted reload and the billing setup can progress
        // before the flag is read; an interruption is logged and reported, and the method still
        // goes on.
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            LogFacade.errorDefault("Backup::init error " + e.getMessage());
            FirebaseCrash.report(e);
        }
        // False skips the whole backup and only logs a warning in run().
        return FingerprintSessionManager.getSessionManager().shouldWarnImportExportCount();
    }

    @Override
    public final void run() {
        if (initBackup()) {

            notifier = new NotificationHelper(appContext);
            // Every showNotification call below uses this one id, so the end state replaces the
            // start notification instead of adding a second one.
            int id = 1;

            String notificationTitle = appContext.getString(R.string.msg_notification_backup_init);
            String notificationContent = appContext.getString(R.string.backup) + " " + appContext.getString(R.string.app_name);

            Intent notificationIntent = new Intent(PasswordID.getAppContext().getApplicationContext(), MainActivity.class);

            int pendingFlags = 0;
            // Opening the notification starts MainActivity with its declared parent stack behind
            // it, so Back leads further into the app.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(PasswordID.getAppContext().getApplicationContext());
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(notificationIntent);
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, pendingFlags);

            // From Android O a notification has to name a channel, here "backup"; older versions
            // use the builder without a channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = new Notification.Builder(notifier.getApplicationContext(), "backup")
                        .setContentTitle(notificationTitle)
                        .setContentText(notificationContent)
                        .setSmallIcon(android.R.drawable.stat_notify_chat)
                        .setAutoCancel(true)
                        .setProgress(5, 0, true)
                        .setContentIntent(resultPendingIntent);

                notification.setContentIntent(resultPendingIntent);
            } else {
                notification = new Notification.Builder(notifier.getApplicationContext())
                        .setContentTitle(notificationTitle)
                        .setContentText(notificationContent)
                        .setSmallIcon(android.R.drawable.stat_notify_chat)
                        .setAutoCancel(true)
                        .setProgress(5, 0, true)
                        .setContentIntent(resultPendingIntent);
            }

            if (notification != null) {
                notifier.showNotification(id, notification);
            }
            // Starts at -1 so that an IOException from backup() leaves it non-positive and the
            // failure branch below is taken.
            int count = -1;

            // The folder is named after the app_name string, as in <external storage>/<app
            // name>/backup/.
            String dir = Environment.getExternalStorageDirectory().getPath() + "/" + appContext.getString(R.string.app_name) + "/backup/";
            CsvBackup backup = new CsvBackup(dir, FingerprintSessionManager.getSessionManager());
            FingerprintSessionManager session = FingerprintSessionManager.getSessionManager();
            try {
                count = backup.backup();

                // deleteOldFiles runs only when backup() returned a positive count, with the
                // session's backupDepth as its argument.
                if (count > 0) {
                    backup.deleteOldFiles(FingerprintSessionManager.getSessionManager().backupDepth);
                }
            } catch (IOException e) {
                LogFacade.errorDefault("Backup::backupCSV error = " + e.getMessage());
                FirebaseCrash.report(e);
            }
            // A count of 0 is treated like -1 and shows the KO subtext; setSubText exists only
            // from Jelly Bean, so older devices show just the end text. The bar switches from
            // indeterminate to a full 5 of 5.
            if (count <= 0) {
                notification.setContentText(appContext.getString(R.string.msg_notification_backup_end));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    notification.setSubText(appContext.getString(R.string.msg_notification_backup_KO));
                }
                notification.setProgress(5, 5, false);
                notifier.showNotification(id, notification);
            } else {
                notification.setContentText(appContext.getString(R.string.msg_notification_backup_end));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    notification.setSubText(appContext.getString(R.string.msg_notification_backup_OK));
                }
                notification.setProgress(5, 5, false);
                notifier.showNotification(id, notification);
                // The import/export counter grows only on a successful backup.
                session.incrementImportExportCount();
            }
        } else {
            LogFacade.warn("NOT ENABLED TO BACKUP DATA. BUY PRO VERSION");
        }
    }
}
