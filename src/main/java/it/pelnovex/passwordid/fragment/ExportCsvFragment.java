/*
 * Runs a CSV export or backup of the stored data in five phases and reports progress on screen. A
 * button click first checks storage permissions, then either asks for confirmation and starts
 * ExportTask or opens InAppActivity, depending on the session manager's import/export check.
 * ExportTask runs CsvBackup on a background thread and, acting as its ProgressListener, turns each
 * callback into a coded publishProgress message that onProgressUpdate applies to the progress bar,
 * phase check boxes and text views. Both buttons are disabled by resetForm() before the task
 * starts and re-enabled only in onPostExecute, so one run finishes before another can begin.
 */
package it.pelnovex.passwordid.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;

import it.pelnovex.common.gui.UiHelper;
import it.pelnovex.common.logger.LogFacade;
import it.pelnovex.passwordid.BaseFragment;
import it.pelnovex.passwordid.FingerprintSessionManager;
import it.pelnovex.passwordid.activity.InAppActivity;
import it.pelnovex.passwordid.activity.MainActivity;
import it.pelnovex.passwordid.backup.CsvBackup;
import it.pelnovex.passwordid.backup.ProgressListener;
import it.pelnovex.passwordid.util.PermissionUtils;
import it.pelnovex.passwords.R;

import java.io.IOException;

public class ExportCsvFragment extends BaseFragment implements View.OnClickListener {

    public static final int RESULT_KO = 1;
    public static final int RESULT_VUOTO = 2;
    private static ExportCsvFragment instance = null;
    private static final int REQUEST_SDCARD = 2;
    /**
     * Both read and write access must be granted; CheckPermission() requests the whole set at once
     * with REQUEST_SDCARD.
     */
    private static String[] PERMISSIONS_SDCARD = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private View rootView;
    MainActivity activity;
    private ProgressBar progressBarTotale;
    /**
     * Five slots, one per phase, matching the progress bar maximum of 5 set in initActivity().
     */
    private TextView[] textViewMessgeFase = new TextView[5];
    private CheckBox[] checkBoxFase = new CheckBox[5];
    private TextView textViewEsito;
    private Button btnExport;
    private Button btnBackup;


    public ExportCsvFragment() {
        instance = this;
    }

    public static ExportCsvFragment newInstance() {
        return new ExportCsvFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        onRestoreCreateView(savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_exportcsv, container, false);

        activity = (MainActivity) inflater.getContext();

        initActivity();

        return rootView;
    }

    private void initActivity() {

        progressBarTotale = (ProgressBar) rootView.findViewById(R.id.progressBarTotale);
        progressBarTotale.setMax(5);
        progressBarTotale.setProgress(0);

        rootView.findViewById(R.id.spinnerBackup);

        btnExport = (Button) rootView.findViewById(R.id.buttonExport);
        btnBackup = (Button) rootView.findViewById(R.id.buttonBackup);

        btnExport.setOnClickListener(this);
        btnBackup.setOnClickListener(this);


        checkBoxFase[0] = (CheckBox) rootView.findViewById(R.id.checkBoxFase1);
        checkBoxFase[1] = (CheckBox) rootView.findViewById(R.id.checkBoxFase2);
        checkBoxFase[2] = (CheckBox) rootView.findViewById(R.id.checkBoxFase3);
        checkBoxFase[3] = (CheckBox) rootView.findViewById(R.id.checkBoxFase4);
        checkBoxFase[4] = (CheckBox) rootView.findViewById(R.id.checkBoxFase5);

        // The phase check boxes are only ticked by the task, so user input on them is turned off.
        for (int x = 0; x < 5; x++) {
            checkBoxFase[x].setEnabled(false);
        }

        textViewEsito = (TextView) rootView.findViewById(R.id.textViewEsito);
        textViewMessgeFase[0] = (TextView) rootView.findViewById(R.id.textViewMessgeFase1);
        textViewMessgeFase[1] = (TextView) rootView.findViewById(R.id.textViewMessgeFase2);
        textViewMessgeFase[2] = (TextView) rootView.findViewById(R.id.textViewMessgeFase3);
        textViewMessgeFase[3] = (TextView) rootView.findViewById(R.id.textViewMessgeFase4);
        textViewMessgeFase[4] = (TextView) rootView.findViewById(R.id.textViewMessgeFase5);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


    }

    public static ExportCsvFragment getInstance() {
        return instance;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean CheckPermission() {
        boolean retValue = true;
        boolean permission = PermissionUtils.hasPermissions(activity, PERMISSIONS_SDCARD);
        if (!permission) {
            retValue = false;
            LogFacade.info("SDCARD permissions has NOT been granted. Requesting permission.");
            requestPermissions(PERMISSIONS_SDCARD, REQUEST_SDCARD);
        }
        return retValue;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        instance = null;
        String TAG = this.getClass().getSimpleName() + "::onDetach";
    }

    @Override
    public void onClick(View view) {

        // Permission is checked before the click is handled; doBackup() and doExport() check again
        // before showing the dialog.
        if (CheckPermission()) {
            switch (view.getId()) {
                case R.id.buttonBackup:
                    // A true result continues to the confirmation dialog; false sends the user to
                    // InAppActivity with request code 8.
                    if (FingerprintSessionManager.getSessionManager().shouldWarnImportExportCount()) {
                        doBackup();
                    } else {
                        Intent intent = new Intent(activity, InAppActivity.class);
                        activity.startActivityForResult(intent, 8);
                    }
                    break;
                case R.id.buttonExport:
                    if (FingerprintSessionManager.getSessionManager().shouldWarnImportExportCount()) {
                        doExport();
                    } else {
                        Intent intent = new Intent(activity, InAppActivity.class);
                        activity.startActivityForResult(intent, 8);
                    }
                    break;
            }

        } // CheckPermission
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.importcsv, menu);
        updateMenu(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void doBackup() {
        if (CheckPermission()) {
            String message = FingerprintSessionManager.getSessionManager().preferenceStore.getString(R.string.msg_backup_csv);
            UiHelper.showConfirmDialog(activity, message,
                    new UiHelper.ButtonCallback() {
                        @Override
                        public boolean onResult(Object object) {
                            int buttonID = (int) object;
                            if (buttonID == DialogInterface.BUTTON_POSITIVE) {
                                resetForm();
                                // The Boolean argument selects the mode: true for backup, false
                                // for export, read back as isBackup[0] in the task.
                                new ExportTask().execute(true);
                            }
                            return true;
                        }
                    }
            );
        }
    }

    private void doExport() {
        if (CheckPermission()) {
            String message = FingerprintSessionManager.getSessionManager().preferenceStore.getString(R.string.qmsg_export_csv);
            UiHelper.showConfirmDialog(activity, message,
                    new UiHelper.ButtonCallback() {
                        @Override
                        public boolean onResult(Object object) {
                            int buttonID = (int) object;
                            if (buttonID == DialogInterface.BUTTON_POSITIVE) {
                                resetForm();
                                new ExportTask().execute(false);
                            }
                            return true;
                        }
                    }
            );
        }
    }

    /**
     * Clears the phase messages and ticks and disables both buttons so a second task cannot start
     * while this one runs.
     */
    private void resetForm() {
        for (int i = 0; i < 5; i++) {
            if (textViewMessgeFase[i] != null) {
                textViewMessgeFase[i].setText("");
            }
            checkBoxFase[i].setChecked(false);
        }
        textViewEsito.setText(getString(R.string.esitoExport));

        btnBackup.setEnabled(false);
        btnExport.setEnabled(false);
    }

    private final class ExportTask extends AsyncTask<Boolean, String, Boolean>
            implements ProgressListener {
        /**
         * Index of the phase whose text view receives count messages; it starts at 0 and is moved
         * by each step message.
         */
        int currentPhase = 0;

        // Do the long-running work in here
        @Override
        protected Boolean doInBackground(Boolean... isBackup) {
            boolean retValue = false;
            boolean is_backup = isBackup[0];

            // Stays at -1 if backupWithOptions throws, so a failed run is reported as
            // unsuccessful.
            int itemCount = -1;
            String basePath = Environment.getExternalStorageDirectory().getPath() + "/" + activity.getString(R.string.app_name);
            // Example: backup mode writes under external storage, then the app name, then
            // /backup/; export mode uses /export/ instead.
            String exportFolder = is_backup ? basePath + "/backup/" : basePath + "/export/";
            CsvBackup backup = new CsvBackup(exportFolder, FingerprintSessionManager.getSessionManager());
            try {
                // Runs on the background thread; the vibration happens only when this call returns
                // without an IOException.
                itemCount = backup.backupWithOptions(this, is_backup);
                Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(2000);
            } catch (IOException e) {
                LogFacade.errorDefault(e.getMessage());
                FirebaseCrash.report(e);
            }

            // Success needs at least one item written, so a run that writes zero items is shown
            // with the failure toast.
            retValue = itemCount > 0;
            publishProgress("5");
            return retValue;
        }

        /**
         * These listener callbacks run on the background thread and only post coded messages; the
         * first value picks the branch in onProgressUpdate: 1 start, 2 count, 3 total, 4 step.
         */
        @Override
        public void onStart(String value) {
            publishProgress("1", value);
        }

        @Override
        public void onTotal(String value) {
            publishProgress("3", value);
        }

        @Override
        public void onCount(String value) {
            publishProgress("2", value);
        }

        @Override
        public void onStep(String stepValue) {
            publishProgress("4", stepValue);
        }

        /**
         * Runs on the UI thread, so all widget updates from the task happen here. Each code is
         * compared exactly, so the final "5" posted by doInBackground matches none of these
         * branches.
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            if (progress[0].compareTo("1") == 0) {
                progressBarTotale.setProgress(0);
            }
            if (progress[0].compareTo("2") == 0) {
                if (textViewMessgeFase[currentPhase] != null) {
                    textViewMessgeFase[currentPhase].setText(progress[1]);
                }
            }
            if (progress[0].compareTo("3") == 0) {
                textViewEsito.setText(activity.getString(R.string.esitoExportTot, progress[1]));
            }
            if (progress[0].compareTo("4") == 0) {
                // Example: step "3" sets the bar to 3 of 5, ticks checkBoxFase[2], and later count
                // messages go to textViewMessgeFase[3]; step "0" moves the bar without ticking any
                // box.
                currentPhase = Integer.valueOf(progress[1]);
                progressBarTotale.setProgress(currentPhase);
                if (currentPhase > 0) {
                    checkBoxFase[currentPhase - 1].setChecked(true);
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            btnBackup.setEnabled(true);
            btnExport.setEnabled(true);
            FingerprintSessionManager.getSessionManager().reloadEverything();
            if (!result) {
                Toast.makeText(activity, activity.getString(R.string.msg_esitoExport_KO), Toast.LENGTH_SHORT).show();
            } else {
                FingerprintSessionManager.getSessionManager().incrementImportExportCount();
                Toast.makeText(activity, activity.getString(R.string.msg_esitoExport_OK), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
