/*
 * Runs a two-way synchronization between the local password database and a remote server, and
 * shows its progress on a form. Choosing the sync menu item clears the form and starts SyncTask.
 * Its background runSync connects and logs in, can turn on ciphering, and checks the remote
 * database version and the clock skew. It then exchanges records, categories, types and custom
 * types in both directions, commits, saves the sync info and purges old data. Each step reports
 * through the StatusListener emit methods, which become coded publishProgress messages that
 * onProgressUpdate turns into progress-bar, checkbox and text changes on the UI thread. The view
 * fields and menuSync are shared by the form and the task, so the view and the options menu must
 * exist before a sync starts.
 */
package it.pelnovex.passwordid.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import it.pelnovex.common.logger.LogFacade;
import it.pelnovex.passwordid.AppSession;
import it.pelnovex.passwordid.BaseFragment;
import it.pelnovex.passwordid.FingerprintSessionManager;
import it.pelnovex.passwordid.activity.InAppActivity;
import it.pelnovex.passwordid.activity.MainActivity;
import it.pelnovex.passwordid.backup.DataStore;
import it.pelnovex.passwordid.entry.BackupHeader;
import it.pelnovex.passwordid.entry.SyncInfo;
import it.pelnovex.passwordid.syncro.StatusListener;
import it.pelnovex.passwordid.syncro.SyncroClient;
import it.pelnovex.passwordid.syncro.SyncroDb;
import it.pelnovex.passwords.R;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SyncroFragment extends BaseFragment implements View.OnClickListener {
    public static int RETURN_ACTION_UNKNOWN = -1;
    public static int RETURN_ACTION_UPDATED = 1;
    public static int RETURN_ACTION_CANCEL = 2;

    private MenuItem menuSync;
    MainActivity mainActivity;
    // Form Data
    private boolean connesso = false;
    private Switch switchChipher;
    private ProgressBar progressBarTotale;
    /**
     * Both arrays have one slot per sync phase, 16 in all: checkBoxFase[n] is the box for phase
     * n+1. Only textViewMessgeFase slots 5 to 13 are bound in initialize; the others stay null,
     * which is why resetForm and onProgressUpdate check for null before writing to them.
     */
    private TextView[] textViewMessgeFase = new TextView[16];
    private CheckBox[] checkBoxFase = new CheckBox[16];
    private DataStore database;
    private TextView textViewEsito;
    private View rootView;
    /**
     * Set by each constructor call and cleared in onDetach, so getInstance returns the most
     * recently constructed fragment, or null once it has detached.
     */
    private static SyncroFragment instance = null;

    public SyncroFragment() {
        instance = this;
    }

    public static SyncroFragment getInstance() {
        return instance;
    }

    /**
     *     Inizializza i componenti della vista
     */
    private void initialize()
    {
        // This database supplies the host, port and user id that runSync uses to reach the server.
        database=FingerprintSessionManager.getSessionManager().openDatabase();
        switchChipher = rootView.findViewById(R.id.switch1);
        progressBarTotale  = rootView.findViewById(R.id.progressBarTotale);
        // The maximum matches the last phase number sent by emitDebug ("16"), so the bar is full
        // only after a complete run.
        progressBarTotale.setMax(16);
        progressBarTotale.setProgress(0);
        textViewEsito = rootView.findViewById(R.id.textViewEsito);

        textViewMessgeFase[5] = rootView.findViewById(R.id.textViewMessgeFase6);
        textViewMessgeFase[6] = rootView.findViewById(R.id.textViewMessgeFase7);
        textViewMessgeFase[7] = rootView.findViewById(R.id.textViewMessgeFase8);
        textViewMessgeFase[8] = rootView.findViewById(R.id.textViewMessgeFase9);
        textViewMessgeFase[9] = rootView.findViewById(R.id.textViewMessgeFase10);
        textViewMessgeFase[10] = rootView.findViewById(R.id.textViewMessgeFase11);
        textViewMessgeFase[11] = rootView.findViewById(R.id.textViewMessgeFase12);
        textViewMessgeFase[12] = rootView.findViewById(R.id.textViewMessgeFase13);
        textViewMessgeFase[13] = rootView.findViewById(R.id.textViewMessgeFase14);
        checkBoxFase[0] = rootView.findViewById(R.id.checkBoxFase1);
        checkBoxFase[1] = rootView.findViewById(R.id.checkBoxFase2);
        checkBoxFase[2] = rootView.findViewById(R.id.checkBoxFase3);
        checkBoxFase[3] = rootView.findViewById(R.id.checkBoxFase4);
        checkBoxFase[4] = rootView.findViewById(R.id.checkBoxFase5);
        checkBoxFase[5] = rootView.findViewById(R.id.checkBoxFase6);
        checkBoxFase[6] = rootView.findViewById(R.id.checkBoxFase7);
        checkBoxFase[7] = rootView.findViewById(R.id.checkBoxFase8);
        checkBoxFase[8] = rootView.findViewById(R.id.checkBoxFase9);
        checkBoxFase[9] = rootView.findViewById(R.id.checkBoxFase10);
        checkBoxFase[10] = rootView.findViewById(R.id.checkBoxFase11);
        checkBoxFase[11] = rootView.findViewById(R.id.checkBoxFase12);
        checkBoxFase[12] = rootView.findViewById(R.id.checkBoxFase13);
        checkBoxFase[13] = rootView.findViewById(R.id.checkBoxFase14);
        checkBoxFase[14] = rootView.findViewById(R.id.checkBoxFase15);
        checkBoxFase[15] = rootView.findViewById(R.id.checkBoxFase16);
        // The boxes are display-only: the user cannot toggle them, and only onProgressUpdate
        // checks them.
        for (int n=0; n < 16 ; n++)
            checkBoxFase[n].setEnabled(false);
    }

    public static SyncroFragment newInstance() {
        SyncroFragment fragment = new SyncroFragment();
        return fragment;
    }

    /**
     * Clears the form before a new run and disables the sync item, so a second run cannot start
     * until onPostExecute re-enables it. menuSync must already be set by onCreateOptionsMenu, or
     * this fails with a null reference.
     */
    private void resetForm()
    {
        for (int n=0; n < 16 ; n++) {
            if(textViewMessgeFase[n] != null)
                textViewMessgeFase[n].setText("");
            checkBoxFase[n].setChecked(false);
        }
        textViewEsito.setText("Esito");
        menuSync.setEnabled(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        instance = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Progress values are String arrays whose first element is a code. "1" (info) resets the bar,
     * "2" (warning) writes the text of the current phase, "3" (error) writes the outcome text, "5"
     * (debug) carries a phase number, and "4" marks the end of the background work.
     */
    private final class SyncTask extends AsyncTask implements StatusListener {
        /**
         * Holds the last phase number received in onProgressUpdate and picks the text view that
         * warnings go to. For example, after emitDebug("6") the count " (12)" lands in
         * textViewMessgeFase[6], while the date warning sent just before it lands in slot 5.
         */
        int phase = 0;

        /**
         * Returns true only if every step up to the purge succeeds. A false result comes from a
         * failed step, a clock problem or an IOException. Most failures after login send "quit"
         * before returning.
         */
        private Boolean runSync() {
        // Variabili automatiche
            SyncroClient syncroClient;
            BackupHeader backupHeader;
            boolean chipher;
        int cipher;
        long dislivello;
        String sMsg;
        long sincroTime;
        DataStore ldatabase;
            try {

            backupHeader = database.getSyncro();
                // The session timeout is given in seconds and converted to milliseconds here; for
                // example, 30 becomes 30000.
                syncroClient = new SyncroClient(backupHeader.hostClient, backupHeader.portClient,
                        FingerprintSessionManager.getSessionManager().syncTimeoutSeconds * 1000);
                String username = backupHeader.userId;
                String password = FingerprintSessionManager.getSessionManager().getPassword();
            // The cipher choice is read once at the start. It may be turned off below if the
            // server refuses to enable ciphering.
            chipher = switchChipher.isChecked();
            LogFacade.info("SyncroClient::sincronizza Sincronizzazione con host:"+syncroClient.host+" porta: "+syncroClient.port);

            if (this != null) {
                this.emitInfo("SINCRONIZZAZIONE IN CORSO");
                // Phase 0 sets the bar to zero without checking any box, because onProgressUpdate
                // checks a box only for phases above 0.
                this.emitDebug("0");
            }

            LogFacade.info("SyncroClient::sincronizza  connessione in corso");
            if (syncroClient.connect() == false) {
                if (this != null) {
                    this.emitError("ERRORE CONNESSIONE");
                }
                LogFacade.errorDefault("SyncroClient::sincronizza" + "ERRORE CONNESSIONE");
                return false;
            }
            if (this != null) {
                this.emitDebug("1");
            }
            if (syncroClient.login(username, password) == false) {
                syncroClient.sendCommandWait("quit");
                if (this != null) {
                    this.emitError("ERRORE LOGIN");
                }
                LogFacade.errorDefault("SyncroClient::sincronizza" + "ERRORE LOGIN");
                return false;
            }
            if (this != null) {
                this.emitDebug("2");
            }
            // Abilito chiperteno client/server
            //
            if (chipher == false) {
                cipher = 0;
            } else {
                // A nonzero reply to "cipheredon" counts as a refusal. The sync then goes on
                // without ciphering and shows a warning, instead of aborting.
                cipher = syncroClient.sendCommandWait("cipheredon");
            }
            if (cipher != 0 && this != null) {
                this.emitWarning("ERRORE ATTIVAZIONE CIFRATURA");
                LogFacade.warn("SyncroClient::sincronizza" + "ERRORE ATTIVAZIONE CIFRATURA");
                // Clearing the flag makes every later transfer call run unciphered.
                chipher = false;
            }
            if (this != null) {
                this.emitDebug("3");
            }

            // Leggo le informazioni remote
            //
            BackupHeader remoteSync = syncroClient.getRemoteInfo();
            if (remoteSync == null) {
                syncroClient.sendCommandWait("quit");
                if (this != null) {
                    this.emitError("ERRORE DATABASE REMOTO");
                }
                LogFacade.warn("SyncroClient::sincronizza" + "ERRORE DATABASE REMOTO");
                return false;
            }

            // Controllo che la versione del database sia la stessa
            //
            ldatabase = AppSession.getInstance().openDatabase();
            BackupHeader lSyncInfo = ldatabase.getSyncro();
            // The two databases must have the same version number; on a mismatch the session is
            // closed and nothing is exchanged.
            if (lSyncInfo.version != remoteSync.version) {
                syncroClient.sendCommandWait("quit");
                if (this != null) {
                    this.emitError("ERRORE VERSIONE DB REMOTO");
                }
                LogFacade.warn("SyncroClient::sincronizza" + "ERRORE VERSIONE DB REMOTO");
                return false;
            }

            if (this != null) {
                this.emitDebug("4");
            }
            // Lettura orario remoto in maniera da controllare se è corretto
            //
            sincroTime = syncroClient.getRemoteTime();
            if (sincroTime == -1L) {
                LogFacade.warn("interrompo la sincronizzazione perche\' non riesco a reperire l\'orologio remoto");
                if (this != null) {
                    this.emitError("Errore sync orologi");
                    return false;
                }
                return false;
            }
            // Controllo che non ci sia disallineamento superiore a 5 minuti tra i due clock
            //
            dislivello = (new Date()).getTime() - sincroTime;
            if (dislivello < 0L) {
                dislivello = -dislivello;
            }

            if (dislivello > 300000L) {
                LogFacade.warn("interrompo la sincronizzazione perche\' gli orologi differiscono piu\' di 5 minuti");
                if (this != null) {
                    this.emitError("Orologi disincronizzati");
                }
                return false;
            }


            // Leggo le informazioni di sincronismo dall'ultima volta che ci sono state sincronizzazioni
            // personali differnti da altri device remoti
            //
            if (this != null) {
                this.emitDebug("5");
            }
            // The cutoff time is the last sync with this remote device if one is stored. Otherwise
            // it is the latest time both sides synced with some common third device, taken from
            // the local and remote sync lists. Only a positive result is logged as found, but the
            // value is used as the cutoff either way.
            SyncInfo syncInfo = ldatabase.findSyncroByRemoteUid(remoteSync.deviceId);

            if (syncInfo == null) {
                LogFacade.info("SyncroClient:sincronizza -> Mai sincronizzato con " + remoteSync.userId + "; Cerco un terzo user in comune");
                sincroTime = SyncroClient.latestCommonTime(ldatabase.getAllSyncro(), syncroClient.getRemoteSyncro());
                if (sincroTime > 0L) {
                    LogFacade.info("SyncroClient:sincronizza -> Trovato un terzo user in comune");
                }
            } else {
                sincroTime = syncInfo.dateLastSyncro.getTime();
            }

            sMsg = new Date(sincroTime).toString();
            LogFacade.info("SyncroClient:sincronizza -> Sincronizzo i records dal " + sMsg);

            // Estraggo solo i records in locale con data superiore alla syncTime
            //
            if (this != null) {
                // Shows the cutoff in the phase 5 text view, in the pattern year-month-day, a
                // dash, then hour-minute-second.
                DateFormat isoFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ITALY);
                String isoDate = isoFormat.format(new Date(sincroTime));
                this.emitWarning(isoDate);
            }
            if (this != null) {
                this.emitDebug("6");
            }
            LogFacade.info("SyncroClient:sincronizza -> SINCRONIZZO DA REMOTE RECORDS");

            // Each transfer call returns the number of items handled, shown as " (n)" next to the
            // current phase, or -1 on failure, which closes the session and aborts.
            int res = syncroClient.syncFromRemoteRecords(sincroTime, chipher);
            if (res == -1) {
                LogFacade.errorDefault("SyncroClient:sincronizza - ERRORE SINCRONIZZAZIONE LOCAL RECORDS");
                syncroClient.sendCommandWait("quit");
                if (this != null) {
                    this.emitError("ERRORE SINCRONIZZAZIONE LOCAL RECORDS");
                }
                return false;
            }
            if (this != null) {
                this.emitWarning(" (" + res + ")");
                this.emitDebug("7");
            }
            // Unlike the other outgoing calls, this one takes only the cipher flag and no cutoff
            // time.
            if ((res = syncroClient.syncRemoteFromLocalRecords(chipher)) == -1) {
                LogFacade.errorDefault("SyncroClient:sincronizza - ERRORE SINCRONIZZAZIONE REMOTE RECORDS");
                syncroClient.sendCommandWait("quit");
                if (this != null) {
                    this.emitError("ERRORE SINCRONIZZAZIONE REMOTE RECORDS");
                }
                return false;
            }
            if (this != null) {
                this.emitWarning(" (" + res + ")");
            }

            ///////////////////////////////
            if (this != null) {
                this.emitDebug("8");
            }
            LogFacade.info("SyncroClient:sincronizza -> SINCRONIZZO DA REMOTE CATEGORIES");

            // Categories follow records, with the same pattern: first pull from remote, then push
            // local changes, each aborting on -1.
            res = syncroClient.syncFromRemoteCategories(sincroTime, chipher);
            if (res == -1) {
                LogFacade.errorDefault("SyncroClient:sincronizza - ERRORE SINCRONIZZAZIONE LOCAL CATEGORIES");
                syncroClient.sendCommandWait("quit");
                if (this != null) {
                    this.emitError("ERRORE SINCRONIZZAZIONE LOCAL CATEGORIES");
                }
                return false;
            }
            if (this != null) {
                this.emitWarning(" (" + res + ")");
                this.emitDebug("9");
            }
            res = syncroClient.syncRemoteFromLocalCategories(sincroTime, chipher);
            if (res == -1) {
                syncroClient.sendCommandWait("quit");
                if (this != null) {
                    this.emitError("ERRORE SINCRONIZZAZIONE REMOTE CATEGORIES");
                }
                LogFacade.errorDefault("SyncroClient::sincronizza" + "ERRORE SINCRONIZZAZIONE REMOTE CATEGORIES");
                return false;
            }
            if (this != null) {
                this.emitWarning(" (" + res + ")");
            }
            ///////////////////////////////////////////

            if (this != null) {
                this.emitDebug("10");
            }
            LogFacade.info("SyncroClient:sincronizza -> SINCRONIZZO DA REMOTE TYPES");

            // Types are exchanged in the same pull-then-push order, under phases 10 and 11.
            res = syncroClient.syncFromRemoteTypes(sincroTime, chipher);
            if (res == -1) {
                syncroClient.sendCommandWait("quit");
                if (this != null) {
                    this.emitError("ERRORE SINCRONIZZAZIONE LOCAL TYPES");
                }
                LogFacade.errorDefault("SyncroClient::sincronizza" + "ERRORE SINCRONIZZAZIONE LOCAL TYPES");
                return false;
            }
            if (this != null) {
                this.emitWarning(" (" + res + ")");
                this.emitDebug("11");
            }
            LogFacade.info("SyncroClient::sincronizza" + "SINCRONIZZO REMOTE TYPES DA LOCAL TYPES");
            if ((res = syncroClient.syncRemoteFromLocalTypes(sincroTime, chipher)) == -1) {
                LogFacade.errorDefault("SyncroClient:sincronizza - ERRORE SINCRONIZZAZIONE REMOTE TYPES");
                syncroClient.sendCommandWait("quit");
                if (this != null) {
                    this.emitError("ERRORE SINCRONIZZAZIONE REMOTE TYPES");
                }
                LogFacade.errorDefault("SyncroClient::sincronizza" + "ERRORE SINCRONIZZAZIONE REMOTE TYPES");
                return false;
            }
            if (this != null) {
                this.emitWarning(" (" + res + ")");
            }
            ///////////////////////////////////////////

            if (this != null) {
                this.emitDebug("12");
            }
            LogFacade.info("SyncroClient::sincronizza" + "SINCRONIZZO DA REMOTE CUSTOMTYPES");
            // Custom types are the last pair of transfers, under phases 12 and 13.
            res = syncroClient.syncFromRemoteCustomTypes(sincroTime, chipher);
            if (res == -1) {
                syncroClient.sendCommandWait("quit");
                if (this != null) {
                    this.emitError("ERRORE SINCRONIZZAZIONE LOCAL CUSTOMTYPES");
                }
                LogFacade.errorDefault("SyncroClient::sincronizza" + "ERRORE SINCRONIZZAZIONE LOCAL CUSTOMTYPES");
                return false;
            }
            if (this != null) {
                this.emitWarning(" (" + res + ")");
                this.emitDebug("13");
            }
            LogFacade.info("SyncroClient::sincronizza" + "SINCRONIZZO REMOTE CUSTOMTYPES DA LOCAL CUSTOMTYPES");

            if ((res = syncroClient.syncRemoteFromLocalCustomTypes(sincroTime, chipher)) == -1) {
                LogFacade.errorDefault("SyncroClient::sincronizza" + "ERRORE SINCRONIZZAZIONE REMOTE CUSTOMTYPES");
                syncroClient.sendCommandWait("quit");
                if (this != null) {
                    this.emitError("ERRORE SINCRONIZZAZIONE REMOTE CUSTOMTYPES");
                }
                return false;
            }
            if (this != null) {
                this.emitWarning(" (" + res + ")");
                this.emitDebug("14");
            }
            LogFacade.info("SyncroClient::sincronizza" + "COMMITTO SINCRONIZZAZIONE");

            // This timestamp is sent to the server in the commit and stored in an updated sync
            // row. A newly inserted row takes its own new Date() instead.
            Date newSyncroTime = new Date();
            // The commit carries the local username and device id, so the remote side can record
            // this device as synced.
            if (syncroClient.commitSyncro(newSyncroTime.getTime(), lSyncInfo.username, lSyncInfo.deviceId) == false) {
                LogFacade.errorDefault("SyncroClient::sincronizza" + "ERRORE COMMIT SYNCRO");
                syncroClient.sendCommandWait("quit");
                if (this != null) {
                    this.emitError("ERRORE COMMIT SYNCRO");
                }
                return false;
            }
            if (this != null) {
                this.emitDebug("15");
            }
            // Salvataggio parametri di sincronizzazione nel database
            if (syncInfo == null) {
                syncInfo = new SyncInfo();
                syncInfo.deviceid1 = lSyncInfo.deviceId;
                syncInfo.username1 = lSyncInfo.username;
                syncInfo.deviceid2 = remoteSync.deviceId;
                syncInfo.username2 = remoteSync.username;
                syncInfo.dateLastSyncro = new Date();
                syncInfo.version = lSyncInfo.version;
                syncInfo.hostClient = remoteSync.hostClient;
                syncInfo.portClient = remoteSync.portServer;
                ldatabase.insertSyncro(syncInfo);
            } else {
                syncInfo.dateLastSyncro = newSyncroTime;
                syncInfo.hostClient = remoteSync.hostClient;
                ldatabase.updateSyncro(syncInfo);
            }

            // Purge di tutti i dati obsoleti
            new SyncroDb();
            // The purge runs after the commit and the saved sync row, using the cutoff from before
            // this run rather than the new timestamp.
            SyncroDb.purgeEditedNewDeleted(sincroTime);
            syncroClient.sendCommandWait("quit");
            if (this != null) {
                // Sent through emitError because code "3" is the message that writes
                // textViewEsito, where the final outcome is shown.
                this.emitError("SINCRONIZZAZIONE CONCLUSA");
            }
            if (this != null) {
                // Phase 16 fills the bar and checks the last box, checkBoxFase[15].
                this.emitDebug("16");
            }
            LogFacade.info("SyncroClient:sincronizza - SINCRONIZZAZIONE CONCLUSA");

            return true;

        } catch (IOException e) {
            LogFacade.errorDefault("SincronizzaFragment::SincronizzazioneTask::doInBackground errore " + e.getMessage());
            return false;
        }
    }





        @Override
        public final void emitInfo(final String msg) {
        // The emit methods are called from the background thread. publishProgress hands their
        // coded arrays to onProgressUpdate on the UI thread, in the order they were sent.
        publishProgress(new String[]{"1", msg});

    }

    @Override
        public final void emitWarning(final String msg) {
        publishProgress(new String[]{"2", msg});
    }

    @Override
        public final void emitError(final String msg) {
        publishProgress(new String[]{"3", msg});
    }

    @Override
        public final void emitDebug(final String msg) {
        publishProgress(new String[]{"5", msg});
    }

        /**
         * After runSync, a one-element "4" message marks the end; onProgressUpdate takes no action
         * on it.
         */
        @Override
        protected final Object doInBackground(Object[]  params)
        {
            Boolean result = runSync();
            publishProgress(new String[]{"4"});
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean returned by runSync through doInBackground.
            Boolean res = (Boolean)result;
            menuSync.setEnabled(true);
            // Ricarica la lista ricavata post sincro
            FingerprintSessionManager.getSessionManager().reloadEverything();
            // Aumento il contatore degli usi della sincronizzazione
            if(res) {
                FingerprintSessionManager sessionManager = FingerprintSessionManager.getSessionManager();
                sessionManager.saveSyncCount(sessionManager.syncSyncCount() + 1);
            }

        }

        @Override
        protected final void onProgressUpdate(Object[] msgArray) {
            String[] sMsgArray = (String[])msgArray;
            if (sMsgArray[0].compareTo("1") == 0) {
                progressBarTotale.setProgress(0);
            } else if (sMsgArray[0].compareTo("2") == 0) {
                if (textViewMessgeFase[phase] != null) {
                    textViewMessgeFase[phase].setText(sMsgArray[1]);
                }
            }
            if (sMsgArray[0].compareTo("3") == 0) {
                textViewEsito.setText(sMsgArray[1]);
            }
            // Code "4" arrays have no second element, so they must not reach the parse of
            // sMsgArray[1].
            if (sMsgArray[0].compareTo("4") != 0) {
                if (sMsgArray[0].compareTo("5") == 0) {
                    phase = Integer.valueOf(sMsgArray[1]);
                    progressBarTotale.setProgress(phase);
                    // Phase 0 is skipped here because it would index checkBoxFase[-1].
                    if (phase >0) {
                        checkBoxFase[phase - 1].setChecked(true);
                    }
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Recover Saved State - if we are being restored from a previous state
        onRestoreCreateView(savedInstanceState);
        // The context is cast to MainActivity, so hosting this fragment in any other activity
        // throws ClassCastException.
        rootView = inflater.inflate(R.layout.fragment_syncro, container, false);
        mainActivity = (MainActivity) inflater.getContext();
        // initialize looks up views in rootView, so it must run after the layout is inflated.
        initialize();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
       inflater.inflate(R.menu.syncro, menu);
       // Kept so that resetForm can disable the item and onPostExecute can re-enable it around a
       // run.
       menuSync=menu.findItem(R.id.action_sincronizza);
        updateMenu(menu);
       super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean res = true;

        // The sync runs only when shouldWarnSyncCount returns true; otherwise InAppActivity is
        // opened instead.
        if (item.getItemId() == R.id.action_sincronizza) {

            FingerprintSessionManager sessionManager = FingerprintSessionManager.getSessionManager();
            if(sessionManager.shouldWarnSyncCount()) {
                resetForm();
                new SyncTask().execute(new String[]{"", "", ""});
            } else {
                Intent intent = new Intent(mainActivity, InAppActivity.class);
                // Started on the activity with request code 8, so the result goes to
                // MainActivity's onActivityResult, not to this fragment's.
                mainActivity.startActivityForResult(intent, 8);
            }

            return res;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {

    }
}
