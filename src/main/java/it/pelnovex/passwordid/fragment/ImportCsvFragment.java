/*
 * Restores records from a chosen backup on external storage and shows the restore's progress in
 * five phases. onCreateView inflates the layout, and initActivity finds the widgets; once storage
 * permission is held, it fills a spinner with backup names found in the backup folder, in
 * descending order, and shows the counts stored for a matching import/export entry. The import
 * button leads either to doImport or to InAppActivity, depending on the session's import count
 * check. doImport asks for confirmation and runs ImportTask, whose status messages drive the
 * progress bar, the phase checkboxes and the result text. Missing permission is requested through
 * CheckPermission, and the grant reply rebuilds the spinner.
 */
package it.pelnovex.passwordid.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;

import it.pelnovex.common.gui.UiHelper;
import it.pelnovex.common.logger.LogFacade;
import it.pelnovex.passwordid.BaseFragment;
import it.pelnovex.passwordid.FingerprintSessionManager;
import it.pelnovex.passwordid.activity.InAppActivity;
import it.pelnovex.passwordid.activity.MainActivity;
import it.pelnovex.passwordid.backup.CsvBackup;
import it.pelnovex.passwordid.entry.ExportInfo;
import it.pelnovex.passwordid.syncro.StatusListener;
import it.pelnovex.passwordid.util.PermissionUtils;
import it.pelnovex.passwords.R;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

// Classe gestione fragment importa csv
public class ImportCsvFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set by each constructor call and cleared in onDetach.
     */
    private static ImportCsvFragment instance = null;
    public static final int RESULT_KO = 1;
    public static final int RESULT_VUOTO = 2;
    private View rootView;
    private ProgressBar progressBarTotale;
    /**
     * One slot per restore phase. A phase number n from ImportTask checks checkBoxFase[n-1] and
     * sets the progress bar, whose maximum is also 5.
     */
    private CheckBox[] checkBoxFase = new CheckBox[5];
    private TextView[] textViewMessgeFase = new TextView[5];
    private TextView textViewEsito;
    private Spinner listaBackup;
    private Button btnImport;

    /**
     * Both read and write access to external storage must be granted before the backup folder is
     * listed or read.
     */
    private static String[] PERMISSIONS_SDCARD = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission
            .WRITE_EXTERNAL_STORAGE};
    private static final int REQUEST_SDCARD = 2;

    @TargetApi(Build.VERSION_CODES.M)
    private boolean CheckPermission()
    {
        // Returns true only when both storage permissions are already held. Otherwise it starts a
        // request and returns false, so the caller skips its work, and the spinner is filled later
        // in onRequestPermissionsResult.
        boolean ritorno=true;

        if (!PermissionUtils.hasPermissions(mainActivity, PERMISSIONS_SDCARD)) {
            // SDCARD permissions have not been granted.
            LogFacade.info("SDCARD permissions has NOT been granted. Requesting permission.");
            ritorno=false;
            requestPermissions(PERMISSIONS_SDCARD, REQUEST_SDCARD);
        }

        return ritorno;
    }

    public ImportCsvFragment() {
        // Required empty public constructor
        instance = this;
    }

    private void doCancel() {
    }

    private void doImport() {
        if (CheckPermission()) {
            String message;
            String item = (String) listaBackup.getSelectedItem();
            // The ultimo_backup string is an entry name with its own message; any other name is
            // put into a formatted message.
            if (FingerprintSessionManager.getSessionManager().preferenceStore.getString(R.string.ultimo_backup).compareTo(item) == 0)
                message = FingerprintSessionManager.getSessionManager().preferenceStore.getString(R.string.msg_import_csv);
            else
                message = FingerprintSessionManager.getSessionManager().preferenceStore.getFormattedString(R.string.msg_import_csv_data, item);

            UiHelper.showConfirmDialog(mainActivity, message, new UiHelper.ButtonCallback() {
                @Override
                public boolean onResult(Object result) {
                    // Only the positive button starts the import, and the callback returns true
                    // for every answer.
                    int response = (int) result;
                    switch (response) {
                        case DialogInterface.BUTTON_POSITIVE:    // yes
                            // resetForm clears the phase texts and checkboxes and disables the
                            // import button, which onPostExecute enables again.
                            resetForm();
                            ImportTask importTask = new ImportTask();
                            // The selected name is the task's single parameter, and runImport
                            // reads it as str[0].
                            importTask.execute(new String[]{(String) listaBackup.getSelectedItem()});
                            FingerprintSessionManager.getSessionManager().reloadEverything();
                            break;
                    }
                    return true;
                }
            });
        }
    }

    public static ImportCsvFragment getInstance() {
        return instance;
    }

    private List<String> getListaBackup() {

        // Stays null when permission is missing, so callers use the result only after
        // CheckPermission has passed.
        List<String> elencoBackups = null;
        if (CheckPermission()) {
            elencoBackups = new ArrayList<String>();
            String backupfolder = FingerprintSessionManager.getSessionManager().backupFolder;
            String nomeSottocartella = FingerprintSessionManager.getSessionManager().preferenceStore.getString(R.string.app_name);
            // Read the file list from backup folder
            String percorsoCompleto = Environment.getExternalStorageDirectory().getAbsolutePath() + File
                    .separator + nomeSottocartella + File.separator + backupfolder;
            File indirizzo = new File(percorsoCompleto);
            if (indirizzo.exists()) {
                File f[] = indirizzo.listFiles();
                if (f != null) {
                    for (File cart : f) {
                        // Only files whose names begin with CsvBackup.recordsName are listed, and
                        // names of 11 characters or fewer are skipped. The entry is the text from
                        // 8 characters past where recordsName followed by a dot is found, up to
                        // four characters before the end.
                        if (cart.getName().startsWith(CsvBackup.recordsName)) {
                            int posNome = cart.getName().lastIndexOf(CsvBackup.recordsName + ".");
                            if (cart.getName().length() > 11) {
                                String data = cart.getName().substring(8 + posNome, cart.getName().length() - 4);
                                elencoBackups.add(data);
                            }
                        }
                    }
                }
            }
        }
        return elencoBackups;
    }


    private void initActivity() {

        intent = new Intent();

        progressBarTotale = (ProgressBar) rootView.findViewById(R.id.progressBarTotale);
        progressBarTotale.setMax(5);
        progressBarTotale.setProgress(0);
        checkBoxFase[0] = (CheckBox) rootView.findViewById(R.id.checkBoxFase1);
        checkBoxFase[1] = (CheckBox) rootView.findViewById(R.id.checkBoxFase2);
        checkBoxFase[2] = (CheckBox) rootView.findViewById(R.id.checkBoxFase3);
        checkBoxFase[3] = (CheckBox) rootView.findViewById(R.id.checkBoxFase4);
        checkBoxFase[4] = (CheckBox) rootView.findViewById(R.id.checkBoxFase5);
        for (int i = 0; i < checkBoxFase.length; i++) {
            checkBoxFase[i].setEnabled(false);
        }
        textViewEsito = (TextView) rootView.findViewById(R.id.textViewEsito);
        textViewMessgeFase[0] = (TextView) rootView.findViewById(R.id.textViewMessgeFase1);
        textViewMessgeFase[1] = (TextView) rootView.findViewById(R.id.textViewMessgeFase2);
        textViewMessgeFase[2] = (TextView) rootView.findViewById(R.id.textViewMessgeFase3);
        textViewMessgeFase[3] = (TextView) rootView.findViewById(R.id.textViewMessgeFase4);
        textViewMessgeFase[4] = (TextView) rootView.findViewById(R.id.textViewMessgeFase5);

        listaBackup = (Spinner) rootView.findViewById(R.id.spinnerBackup);
        btnImport = (Button) rootView.findViewById(R.id.buttonImport);
        btnImport.setOnClickListener(this);
        if (CheckPermission()) {
            final List<ExportInfo> backupInfo = FingerprintSessionManager.getSessionManager().openDatabase().getAllImportExport();
            final List<String> elencoBackups = getListaBackup();
            // Sorting and then reversing lists names in descending order; for names in the
            // yyyyMMdd-HHmmss form used below, that puts the latest date first.
            Collections.sort(elencoBackups);
            Collections.reverse(elencoBackups);
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mainActivity,
                    android.R.layout.simple_spinner_item, elencoBackups);
            listaBackup.setAdapter(dataAdapter);
            final DateFormat sdfBackup = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ITALY);

            listaBackup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                    // The placeholders are written first, so a name with no matching entry shows "
                    // ? " in every phase. If several entries match, the counts of the last one
                    // stay.
                    textViewMessgeFase[0].setText(" ? ");
                    textViewMessgeFase[1].setText(" ? ");
                    textViewMessgeFase[2].setText(" ? ");
                    textViewMessgeFase[3].setText(" ? ");
                    textViewMessgeFase[4].setText(" ? ");
                    for (int i = 0; i < backupInfo.size(); i++) {
                        // An entry matches when its dateLastImportExport, formatted as
                        // yyyyMMdd-HHmmss, equals the selected name. Its five counts then fill the
                        // phase texts in the order records, types, categories, custom types and
                        // syncro.
                        if (((String) listaBackup.getSelectedItem()).equals(sdfBackup.format(backupInfo.get(i).dateLastImportExport))) {
                            textViewMessgeFase[0].setText(" (" + backupInfo.get(i).numRecords + ")");
                            textViewMessgeFase[1].setText(" (" + backupInfo.get(i).numTypes + ")");
                            textViewMessgeFase[2].setText(" (" + backupInfo.get(i).numCategories + ")");
                            textViewMessgeFase[3].setText(" (" + backupInfo.get(i).numCustomTypes + ")");
                            textViewMessgeFase[4].setText(" (" + backupInfo.get(i).numSyncro + ")");
                        }
                    }

                }

                public void onNothingSelected(AdapterView<?> arg0) {
                }

            });
            // With no backups the import button is hidden, since there is nothing to select.
            if (elencoBackups.size() > 0)
                listaBackup.setSelection(0);
            else
                btnImport.setVisibility(View.GONE);
        }

    }

    Intent intent;

    public static ImportCsvFragment newInstance() {
        ImportCsvFragment fragment = new ImportCsvFragment();
        return fragment;
    }

    private void resetForm() {
        for (int i = 0; i < checkBoxFase.length; i++) {
            if (textViewMessgeFase[i] != null) {
                textViewMessgeFase[i].setText("");
            }
            checkBoxFase[i].setChecked(false);
        }
        textViewEsito.setText(getString(R.string.esitoImport));
        btnImport.setEnabled(false);
    }

    /**
     * Runs the restore off the UI thread. As a StatusListener it turns the restore's messages into
     * progress updates tagged with a code: 1 info, 2 warning, 3 error, 4 debug.
     */
    private class ImportTask extends AsyncTask implements StatusListener {
        /**
         * Phase number from the last debug message; it chooses which phase text receives a warning
         * message.
         */
        int phase = 0;

        @Override
        public void emitInfo(String message) {
            publishProgress(new String[]{"1", message});
        }

        @Override
        public void emitWarning(String message) {
            publishProgress(new String[]{"2", message});
        }

        @Override
        public void emitError(String message) {
            publishProgress(new String[]{"3", message});
        }

        @Override
        public void emitDebug(String message) {
            publishProgress(new String[]{"4", message});
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The params are the String[] given to execute, so the cast holds for the call in
            // doImport.
            String[] s = (String[]) params;
            return runImport(s);
        }

        private Integer runImport(String... str) {
            String nomePack = str[0];
            // Stays -1 when restoreFromCsv throws, and onPostExecute reports that value as a
            // corrupt backup.
            int numTotaleImporti = -1;
            String backupFolder = Environment.getExternalStorageDirectory().getPath() + File.separator +
                    mainActivity.getString(R.string.app_name) + File.separator +
                    FingerprintSessionManager.getSessionManager().backupFolder + File.separator;
            CsvBackup backup = new CsvBackup(backupFolder, FingerprintSessionManager.getSessionManager());
            try {
                // The ultimo_backup entry restores with an empty prefix, while a dated entry
                // passes its name followed by a dot as the prefix.
                if (mainActivity.getString(R.string.ultimo_backup).compareTo(nomePack) == 0)
                    numTotaleImporti = backup.restoreFromCsv(this, "");
                else
                    numTotaleImporti = backup.restoreFromCsv(this, nomePack + ".");
                // The import count is raised only after a restore that returns without throwing.
                FingerprintSessionManager.getSessionManager().incrementImportExportCount();
                return numTotaleImporti;
            } catch (IOException e) {
                // doInBackground runs off the main thread, where a toast cannot be made
                mainActivity.runOnUiThread(() -> UiHelper.showToast(mainActivity, FingerprintSessionManager.getSessionManager().preferenceStore.getFormattedString(R.string.msg_error, e
                        .getMessage())));
                LogFacade.errorDefault(e.getMessage());
                FirebaseCrash.report(e);
            } catch (Exception e) {
                // doInBackground runs off the main thread, where a toast cannot be made
                mainActivity.runOnUiThread(() -> UiHelper.showToast(mainActivity, FingerprintSessionManager.getSessionManager().preferenceStore.getFormattedString(R.string.msg_error, e
                        .getMessage())));
                LogFacade.errorDefault(e.getMessage());
                FirebaseCrash.report(e);
            }
            // Code 5 is sent only after an exception, and it matches none of the branches in
            // onProgressUpdate.
            publishProgress(new String[]{"5"});
            return numTotaleImporti;
        }

        @Override
        protected void onPostExecute(Object val) {
            // runImport always returns an Integer, so this cast holds, and the button is enabled
            // again whatever the outcome.
            Integer res = (Integer) val;
            btnImport.setEnabled(true);
            FingerprintSessionManager.getSessionManager().reloadEverything();
            // -1 comes from a thrown exception or from restoreFromCsv itself, and 0 means nothing
            // was restored. Any other value is shown as the total; for example, 42 gives the
            // formatted total message with 42.
            if (res == -1) {
                UiHelper.showToast(mainActivity, mainActivity.getString(R.string.msg_import_db_corrotto));
            } else if (res == 0) {
                UiHelper.showToast(mainActivity, mainActivity.getString(R.string.msg_import_db_vuoto));
            } else {
                UiHelper.showToast(mainActivity, FingerprintSessionManager.getSessionManager().preferenceStore.getFormattedString(R.string
                        .msg_import_tot_importati, res));
            }
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            String[] s = (String[]) values;
            // Info resets the bar to 0, a warning becomes the text of the current phase, an error
            // sets the result text, and a debug message carries the new phase number. For example,
            // debug "3" shows 3 of 5 on the bar and checks checkBoxFase[2].
            if (s[0].compareTo("1") == 0) {
                progressBarTotale.setProgress(0);
            } else if (s[0].compareTo("2") == 0 && textViewMessgeFase[phase] != null) {
                textViewMessgeFase[phase].setText(s[1]);
            }
            if (s[0].compareTo("3") == 0) {
                textViewEsito.setText(mainActivity.getString(R.string.esitoImportTot, s[1]));
            }
            if (s[0].compareTo("4") == 0) {
                phase = Integer.valueOf(s[1]);
                progressBarTotale.setProgress(phase);
                if (phase > 0)
                    checkBoxFase[phase - 1].setChecked(true);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
     }

    @Override
    public void onClick(View v) {
        // Permission is checked first. With it, shouldWarnImportExportCount chooses between the
        // confirmation flow in doImport and starting InAppActivity with request code 8 through the
        // host activity.
        if (v.getId() == R.id.buttonImport) {
            if (CheckPermission()) {
                boolean probWarningShow = FingerprintSessionManager.getSessionManager().shouldWarnImportExportCount();
                if (probWarningShow) {
                    doImport();
                } else {
                    final Intent intent = new Intent(mainActivity, InAppActivity.class);
                    mainActivity.startActivityForResult(intent, 8);
                }
            }
        } else if (v.getId() == R.id.buttonCancel) {

            doCancel();
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // updateMenu is applied to the inflated importcsv menu before the super call.
        inflater.inflate(R.menu.importcsv, menu);
        updateMenu(menu);

        super.onCreateOptionsMenu(menu, inflater);
    }


    MainActivity mainActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Restore any saved state
        onRestoreCreateView(savedInstanceState);

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_importcsv, container, false);
        // The inflater's context is cast to MainActivity, so this fragment must be hosted there.
        // mainActivity must be set before initActivity, which uses it for permission checks and
        // adapters.
        mainActivity = (MainActivity) inflater.getContext();
        initActivity();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the static reference makes getInstance return null once the fragment is
        // detached.
        instance = null;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_SDCARD) {
            // An interrupted request delivers no results, which grants nothing
            boolean granted = grantResults.length > 0;
            // Verify that each required permission has been granted
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            if (granted) {
                // Repeats the list building of initActivity now that storage can be read;
                // getListaBackup's own permission check now passes, and with no backups the import
                // button is hidden.
                List<String> elencoBackups = getListaBackup();
                Collections.sort(elencoBackups);
                Collections.reverse(elencoBackups);
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mainActivity,
                        android.R.layout.simple_spinner_item, elencoBackups);
                listaBackup.setAdapter(dataAdapter);
                if (elencoBackups.size() > 0)
                    listaBackup.setSelection(0);
                else
                    btnImport.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
