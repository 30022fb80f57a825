/*
 * Provides a sync settings screen. It shows the stored remote host, remote port and local port
 * from the sync record and lets the user edit and save them. It also switches Wi-Fi and the sync
 * server on or off, and scans the device's /24 subnet for hosts that accept TCP on the remote
 * port. onCreateView loads the record through the session manager's database and registers a Wi-Fi
 * broadcast receiver before binding the views; the receiver then enables the search button only
 * while the network reports CONNECTED. The scan runs in an AsyncTask that shares the stopsearch
 * flag and the timeout field with the UI thread, fills the list when it finishes, and a tap on a
 * list entry copies its address into the host field. onDestroy unregisters the receiver and clears
 * the static instance.
 */
package it.pelnovex.passwordid.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;

import it.pelnovex.common.logger.LogFacade;
import it.pelnovex.passwordid.BaseFragment;
import it.pelnovex.passwordid.FingerprintSessionManager;
import it.pelnovex.passwordid.activity.InAppActivity;
import it.pelnovex.passwordid.activity.MainActivity;
import it.pelnovex.passwordid.backup.DataStore;
import it.pelnovex.passwordid.entry.BackupHeader;
import it.pelnovex.passwords.R;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * In questa sezione viene definita la configurazione dei dispositivi
 *
 */
public class SyncSetupFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    public static int RETURN_ACTION_UNKNOWN = 1;
    public static int RETURN_ACTION_UPDATED = 1;
    public static int RETURN_ACTION_CANCEL = 2;

    /**
     * Static reference to the most recently constructed fragment, set in the constructor and
     * cleared in onDestroy and onDetach, so getInstance returns null before construction and after
     * either callback.
     */
    private static SyncSetupFragment instance = null;  //Singleton

    /**
     * Connect timeout in milliseconds for each probe of the scan; doSearch overwrites it with the
     * seek bar progress plus 20, so a bar at 30 gives 50 ms per address.
     */
    int timeout = 100;
    private Switch switchWifi;
    private TextView wifistate;
    private Switch switchServer;
    private Switch switchAutomaticServer;
    private View rootView;
    private MainActivity mainActivity;
    private SeekBar seekBar;
    private BackupHeader info;
    private DataStore infoStore;
    private TextView currentRemoteHost;
    private TextView currentRemotePort;
    private TextView currentLocalPort;
    private EditText newRemoteHost;
    private EditText newRemotePort;
    private EditText newLocalPort;
    private ImageButton updateButton;
    private ListView listViewRemoteServer;
    private ProgressBar progressBarTotale;
    private Button searchButton;
    /**
     * Written on the UI thread by stopSearch and doDisableWifi and polled by the scan task before
     * each address; doSearch and onPostExecute reset it to false so the next scan starts
     * unblocked.
     */
    private boolean stopsearch = false;
    /**
     * Null whenever no receiver is registered; enableReceiver and doEnableWifi create and register
     * it only when null, and disableReceiver unregisters and clears it, so the field alone records
     * whether a registration exists.
     */
    private WifiStateReceiver wifiReciever;    //Receiver wifi

    /**
     * Every construction replaces the static instance with the new fragment.
     */
    public SyncSetupFragment() {
        instance = this;
    }

    public static SyncSetupFragment newInstance() {
        return new SyncSetupFragment();
    }

    /**
     * Returns false at once when the Wi-Fi radio is off. Otherwise it waits for the Wi-Fi network
     * to report connected or connecting, then returns true whenever getConnectionInfo is non-null,
     * even if the wait ran out. It sleeps the calling thread while waiting.
     */
    private boolean checkConnection() {
        WifiManager wifiManager = (WifiManager) mainActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connectivityManager = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean risultato;
        if (!wifiManager.isWifiEnabled()) {
            risultato = false;
        } else {
            Boolean connessioneok = false;
            int contatore = 10;
            // Polls up to 10 times with 300 ms pauses, so a network that never connects costs
            // about 3 s (10 × 300 ms) before the loop gives up.
            while (!connessioneok && contatore > 0) {
                connessioneok = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
                if (!connessioneok) {
                    contatore--;
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException interruptedException) {
                        FirebaseCrash.report(interruptedException);
                    }
                }
            }
            WifiInfo wifiinfo = wifiManager.getConnectionInfo();
            if (wifiinfo == null) {
                LogFacade.errorDefault("SincroSetupFrafment::WifiReceiver::enableSearch - getConnectionInfo = null");
                risultato = false;
            } else {
                risultato = true;
            }
        }
        return risultato;
    }

    /**
     * Unregistering once is enough for all the filters, and clearing the field lets enableReceiver
     * register again later.
     */
    private void disableReceiver() {
        if (wifiReciever != null) {
            mainActivity.unregisterReceiver(wifiReciever);
            wifiReciever = null;
        }
    }

    /**
     * Sets stopsearch before turning the radio off, so a running scan ends before its next address
     * instead of probing a network that is going away. The switch itself is re-synced by the
     * receiver on WIFI_STATE_DISABLED, and any exception is reported and swallowed.
     */
    private void doDisableWifi() {
        LogFacade.info("SincroSetupFrafment::doDisableWifi");
        try {
            stopsearch = true;
            WifiManager wifi = (WifiManager) mainActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi.isWifiEnabled()) {
                LogFacade.info("SincroSetupFrafment::doDisableWifi Spengo wifi");
                wifi.setWifiEnabled(false);
            }
            searchButton.setEnabled(false);
        } catch (Exception exception) {
            FirebaseCrash.report(exception);
        }
    }

    /**
     * Does nothing when the radio is already on. Otherwise it makes sure the receiver is
     * registered before calling setWifiEnabled(true), so the state and network broadcasts that
     * follow reach it and can enable the search button once connected.
     */
    private void doEnableWifi() {
        LogFacade.info("SincroSetupFrafment::doEnableWifi");
        try {
            WifiManager wifiManager = (WifiManager) mainActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiinfo = wifiManager.getConnectionInfo();
            if (!wifiManager.isWifiEnabled()) {
                LogFacade.info("SincroSetupFrafment::doEnableWifi Accendo wifi");
                if (wifiReciever == null) {
                    wifiReciever = new WifiStateReceiver();
                    mainActivity.registerReceiver(wifiReciever, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
                    mainActivity.registerReceiver(wifiReciever, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
                    mainActivity.registerReceiver(wifiReciever, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
                    mainActivity.registerReceiver(wifiReciever, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                    mainActivity.registerReceiver(wifiReciever, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
                    mainActivity.registerReceiver(wifiReciever, new IntentFilter(WifiManager.NETWORK_IDS_CHANGED_ACTION));
                    mainActivity.registerReceiver(wifiReciever, new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
                }
                wifiManager.setWifiEnabled(true);
            }
        } catch (Exception exception) {
            searchButton.setEnabled(false);
            FirebaseCrash.report(exception);
        }
    }

    /**
     * Prepares the UI for a scan and starts SearchServersTask. The progress maximum of 254 matches
     * the highest host octet probed. The label STOP makes onClick send the next press to
     * stopSearch. Locking the seek bar keeps timeout fixed for the whole run. stopsearch is reset
     * here so that an earlier stop does not end the new scan at once.
     */
    private void doSearch() {
        LogFacade.info("SincroSetupFrafment::doSearch Ricerca server remoti");

        progressBarTotale.setMax(254);
        progressBarTotale.setProgress(0);
        progressBarTotale.setVisibility(View.VISIBLE);
        searchButton.setText("STOP");
        stopsearch = false;
        timeout = seekBar.getProgress() + 20;
        seekBar.setEnabled(false);
        LogFacade.info("SincroSetupFrafment::doSearch cerco  i servers");
        SearchServersTask searchServersTask = new SearchServersTask();
        // The three empty strings are ignored; doInBackground does not read its parameters.
        searchServersTask.execute("", "", "");
    }

    /**
     * Writes the edited host and ports into the stored record. Only if the store accepts the
     * update does it copy them into the read-only current fields. A changed local port restarts a
     * running sync server so that it uses the new port.
     */
    private void doUpdate() {
        LogFacade.info("SincroSetupFrafment::Aggiornamento serverclientinfo");

        boolean updatePorta = false;
        // The new local port is read before info is overwritten, so the change check below
        // compares against the stored value. Both port fields must hold decimal integers, or
        // nothing is saved.
        try {
            Integer valore = Integer.valueOf(newLocalPort.getText().toString());
            if (valore != info.portServer) {
                updatePorta = true;
            }
            info.hostClient = newRemoteHost.getText().toString();
            // If the remote port does not parse, hostClient has already been assigned in memory,
            // but the method returns before anything is stored or displayed.
            info.portClient = Integer.valueOf(newRemotePort.getText().toString());
            info.portServer = Integer.valueOf(newLocalPort.getText().toString());
        } catch (NumberFormatException e) {
            return;
        }
        if (infoStore.updateInfo(info)) {
            currentRemoteHost.setText(newRemoteHost.getText());
            currentRemotePort.setText(newRemotePort.getText());
            currentLocalPort.setText(newLocalPort.getText());
            // The restart happens only when the server is already running; a stopped server stays
            // stopped and will pick up the new port when next started.
            if (updatePorta) {
                if (mainActivity.isSyncServiceRunning()) {
                    mainActivity.stopServer();
                    mainActivity.startServer();
                }
            }
        }
    }

    /**
     * One receiver instance is registered once per Wi-Fi action it handles; the null guard keeps
     * repeated calls, such as a fresh onCreateView through initIntent, from registering it again.
     */
    private void enableReceiver() {
        if (wifiReciever == null) {
            wifiReciever = new WifiStateReceiver();
            mainActivity.registerReceiver(wifiReciever, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
            mainActivity.registerReceiver(wifiReciever, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
            mainActivity.registerReceiver(wifiReciever, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
            mainActivity.registerReceiver(wifiReciever, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            mainActivity.registerReceiver(wifiReciever, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
            mainActivity.registerReceiver(wifiReciever, new IntentFilter(WifiManager.NETWORK_IDS_CHANGED_ACTION));
            mainActivity.registerReceiver(wifiReciever, new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
        }
    }

    public static SyncSetupFragment getInstance() {
        return instance;
    }

    /**
     * Must run before initialEditor, which reads info to fill the fields. It loads the sync record
     * from the database opened by the session manager and starts listening for Wi-Fi broadcasts.
     */
    private void initIntent() {
        infoStore = FingerprintSessionManager.getSessionManager().openDatabase();
        info = infoStore.getSyncro();
        enableReceiver();
    }

    /**
     * Binds the views, fills both the editable and the read-only copies of host and ports from
     * info, and wires the listeners. The search button starts disabled whatever the Wi-Fi state;
     * only the receiver's CONNECTED network broadcast enables it.
     */
    private void initialEditor() {
        switchWifi = rootView.findViewById(R.id.switchWifi);
        wifistate = rootView.findViewById(R.id.wifistate);
        switchServer = rootView.findViewById(R.id.switchServer);
        switchAutomaticServer = rootView.findViewById(R.id.switchAutomaticServer);
        currentRemoteHost = rootView.findViewById(R.id.editTextRemoteHost);
        currentRemotePort = rootView.findViewById(R.id.editTextRemotePort);
        currentLocalPort = rootView.findViewById(R.id.EditTextLocalPort);
        newRemoteHost = rootView.findViewById(R.id.editTextRemoteHostE);
        newRemotePort = rootView.findViewById(R.id.editTextRemotePortE);
        newLocalPort = rootView.findViewById(R.id.EditTextLocalPortE);
        listViewRemoteServer = rootView.findViewById(R.id.listViewRemoteServer);
        listViewRemoteServer.setOnItemClickListener(this);
        updateButton = rootView.findViewById(R.id.buttonSave);
        updateButton.setOnClickListener(this);
        searchButton = rootView.findViewById(R.id.buttonSearch);
        searchButton.setOnClickListener(this);
        newRemoteHost.setText(info.hostClient);
        // Concatenating with an empty string gives the decimal text of the port, e.g. 8080 becomes
        // "8080".
        newRemotePort.setText("" + info.portClient);
        newLocalPort.setText("" + info.portServer);
        currentRemoteHost.setText(info.hostClient);
        currentRemotePort.setText("" + info.portClient);
        currentLocalPort.setText("" + info.portServer);
        progressBarTotale = rootView.findViewById(R.id.progressBarSearch);
        progressBarTotale.setVisibility(View.GONE);
        searchButton.setEnabled(false);
        // Reflects only whether the radio is on, not whether a network is connected; the
        // connection label is filled later by NETWORK_STATE_CHANGED broadcasts.
        if (checkWifiState(mainActivity)) {
            switchWifi.setChecked(true);
        } else {
            switchWifi.setChecked(false);
            searchButton.setEnabled(false);
            wifistate.setText("DISCONNECTED");
        }
        switchServer.setChecked(mainActivity.isSyncServiceRunning());
        switchAutomaticServer.setChecked(FingerprintSessionManager.getSessionManager().automaticStartupServer);
        switchServer.setOnClickListener(this);
        switchAutomaticServer.setOnClickListener(this);
        switchWifi.setOnClickListener(this);
        // Any edit in the host or either port field shows the save button; nothing in this class
        // hides it again.
        newRemoteHost.addTextChangedListener(new TextWatcher() {
            @
                    Override
            public final void afterTextChanged(Editable s) {
            }

            @
                    Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @
                    Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                updateButton.setVisibility(View.VISIBLE);
            }
        });

        newRemotePort.addTextChangedListener(new TextWatcher() {
            @
                    Override
            public final void afterTextChanged(Editable s) {
            }

            @
                    Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @
                    Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                updateButton.setVisibility(View.VISIBLE);
            }
        });
        newLocalPort.addTextChangedListener(new TextWatcher() {
            @
                    Override
            public final void afterTextChanged(Editable s) {
            }

            @
                    Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @
                    Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                updateButton.setVisibility(View.VISIBLE);
            }
        });
        // The listener only records progress in its own counter; doSearch reads
        // seekBar.getProgress() directly when a scan starts.
        seekBar = rootView.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    int progressChanged = 0;

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        progressChanged = progress;
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                }
        );
    }

    /**
     * Only sets the flag and restores the label. The task checks the flag before each address, so
     * a probe that is already connecting still runs until its timeout, and onPostExecute then
     * clears the flag.
     */
    private void stopSearch() {
        LogFacade.info("SincroSetupFrafment::stropSearch");
        searchButton.setText(getString(R.string.searchLabel));
        stopsearch = true;
    }

    /**
     * Reports whether the radio is enabled, and returns false if the service lookup throws.
     */
    public boolean checkWifiState(Context context) {
        boolean wifioattivo = false;
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifioattivo = wifiManager.isWifiEnabled();
        } catch (Exception exception) {
            FirebaseCrash.report(exception);
        }
        return wifioattivo;
    }

    @Override
    public void onActivityResult(
            int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onClick(View v) {
        LogFacade.info("SincroSetupFrafment::onClick id = " + v.getId());
        switch (v.getId()) {
            case R.id.buttonSearch:
                // The search button doubles as a stop button, and its label decides which action
                // runs. This relies on doSearch setting "STOP" and on stopSearch and onPostExecute
                // restoring searchLabel.
                if (searchButton.getText().toString().compareTo(getString(R.string.searchLabel)) == 0) {
                    doSearch();
                } else {
                    stopSearch();
                }
                break;
            case R.id.buttonSave:
                doUpdate();
                break;
            case R.id.switchWifi:
                if (switchWifi.isChecked()) {
                    doEnableWifi();
                } else {
                    doDisableWifi();
                }
                break;
            case R.id.switchAutomaticServer:
                if (switchAutomaticServer.isChecked()) {
                    // When shouldWarnSyncCount returns true the automatic-start preference is set.
                    // Otherwise the preference is cleared, the switch is turned back off and
                    // InAppActivity is started with request code 8.
                    if (FingerprintSessionManager.getSessionManager().shouldWarnSyncCount()) {
                        FingerprintSessionManager.getSessionManager().setAutomaticStartupServer(true);
                    } else {
                        FingerprintSessionManager.getSessionManager().setAutomaticStartupServer(false);
                        Intent it = new Intent(mainActivity, InAppActivity.class);
                        mainActivity.startActivityForResult(it, 8);
                        switchAutomaticServer.setChecked(false);
                    }
                } else {
                    FingerprintSessionManager.getSessionManager().setAutomaticStartupServer(false);
                }
                break;
            case R.id.switchServer:
                // Same gate as the automatic switch. If startServer reports failure, the switch is
                // turned back off so that it matches the real server state.
                if (switchServer.isChecked()) {
                    if (FingerprintSessionManager.getSessionManager().shouldWarnSyncCount()) {
                        if (mainActivity.startServer() == false) {
                            switchServer.setChecked(false);
                        }
                    } else {
                        switchServer.setChecked(false);
                        Intent it = new Intent(mainActivity, InAppActivity.class);
                        mainActivity.startActivityForResult(it, 8);
                    }
                } else {
                    mainActivity.stopServer();
                }
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(
            Menu menu, MenuInflater inflater) {
        // Inflates this screen's menu and lets updateMenu adjust it before the base class handles
        // the menu.
        inflater.inflate(R.menu.sincro_setup, menu);
        updateMenu(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The order matters: the view is inflated first, the context is cast to MainActivity, so the
     * host activity must be a MainActivity, and initIntent loads info before initialEditor reads
     * it.
     */
    @
            Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        onRestoreCreateView(savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_sincro_setup, container, false);
        mainActivity = (MainActivity) inflater.getContext();
        initIntent();
        initialEditor();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogFacade.info("SincroSetupFrafment::onDestroy");
        // Unregistering here stops the activity from keeping a receiver that points at this
        // fragment's views after the fragment is gone.
        disableReceiver();
        instance = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        instance = null;
        new StringBuilder().append(getClass().getSimpleName()).append("::onDetach");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The list adapter is filled only with InetAddress items from the scan, so the cast holds.
        // Setting the host text fires the watcher and shows the save button.
        InetAddress srv = (InetAddress) parent.getItemAtPosition(position); //recuperare i dati situati in quella riga.
        newRemoteHost.setText(srv.getHostAddress());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Raw AsyncTask. doInBackground runs the scan off the UI thread and returns a Boolean,
     * onProgressUpdate receives an Integer[] holding the current octet, and onPostExecute restores
     * the UI on the main thread.
     */
    private final class SearchServersTask extends AsyncTask {
        int scanCount = 0;
        /**
         * Created on the background thread when the scan starts and read in onPostExecute; it
         * stays null if reading the sync record throws first.
         */
        List<InetAddress> foundServers;

        @Override
        protected final Object doInBackground(Object[] params) {
            return scanNetwork();
        }

        /**
         * Tries a TCP connection to the stored remote port at each address x.y.z.2 through
         * x.y.z.254 of the device's subnet and collects every address that accepts. Refused or
         * timed-out probes are reported but do not change the result, which becomes false only
         * when the setup around the loop throws.
         */
        private Boolean scanNetwork() {
            int octet;
            byte addr[] = new byte[4];

            Boolean riuscito = true;

            try {
                BackupHeader info = infoStore.getSyncro();
                foundServers = new ArrayList<>();
                try {
                    WifiManager wifiManager = (WifiManager) mainActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                    // The code takes the first octet from the lowest byte of the int, so shifts of
                    // 0, 8, 16 and 24 give dotted order; e.g. 0x1701A8C0 yields 192, 168, 1, 23.
                    int ipAddress = connectionInfo.getIpAddress();
                    String ipString = String.format(Locale.getDefault(),
                            "%d.%d.%d.%d",
                            (ipAddress & 0xff),
                            (ipAddress >> 8 & 0xff),
                            (ipAddress >> 16 & 0xff),
                            (ipAddress >> 24 & 0xff));
                    addr[0] = (byte) (ipAddress & 0xff);
                    addr[1] = (byte) (ipAddress >> 8 & 0xff);
                    addr[2] = (byte) (ipAddress >> 16 & 0xff);
                    // Kept as a signed byte and masked with 0xff when compared, so a host octet of
                    // 200 (byte -56) still matches octet 200 and the device does not probe itself.
                    byte ownOctet = (byte) (ipAddress >> 24 & 0xff);
                    // addr[3] is still zero here, so the scan runs when any of the first three
                    // octets is nonzero; an all-zero address, as when no IP is assigned, skips the
                    // loop and returns true with an empty list.
                    if (addr[0] != 0 || addr[1] != 0 || addr[2] != 0 || addr[3] != 0) {
                        // Octets 1 and 255 are never probed; with the device at .23 the loop makes
                        // 252 probes and reports progress 2 through 254 against the bar's maximum
                        // of 254.
                        for (int indice = 2; indice < 255; indice++) {
                            if (stopsearch) break;
                            publishProgress(new Integer[]{indice});
                            octet = indice;
                            // skip the device's own address
                            if (octet != (ownOctet & 0xff)) {
                                addr[3] = (byte) octet;
                                InetAddress addrDestinazione = InetAddress.getByAddress(addr);
                                new StringBuilder("SearchRemoteServerTask::doInBackground contatto addr = ")
                                        .append(addrDestinazione.toString());
                                Socket client = new Socket();
                                try {
                                    // Each probe blocks up to timeout ms, so with 252 silent
                                    // addresses and a 50 ms timeout a full scan takes about 12.6 s
                                    // (252 × 50 ms).
                                    client.connect(new InetSocketAddress(addrDestinazione, info.portClient), timeout);
                                    client.close();
                                    new StringBuilder("SearchRemoteServerTask::doInBackground contatto addr = ")
                                            .append(addrDestinazione.toString()).append(" raggiungibile");
                                    foundServers.add(addrDestinazione);
                                    new StringBuilder("SyncroClient::searcRemote trovato server ")
                                            .append(addrDestinazione.getHostAddress()).append(" nome (")
                                            .append(addrDestinazione.getHostName()).append(")");
                                    client.close();
                                } catch (Exception exception) {
                                    new StringBuilder("SearchRemoteServerTask::doInBackground contatto addr = ")
                                            .append(addrDestinazione.toString()).append(" non raggiungibile errore = ")
                                            .append(exception.getMessage());
                                    FirebaseCrash.report(exception);
                                }
                            }
                        }
                    }
                } catch (Exception exception) {
                    LogFacade.errorDefault("SyncroClient::searcRemote Errore " + exception.getMessage());
                    FirebaseCrash.report(exception);
                    riuscito = false;
                }
            } catch (Exception exception) {
                LogFacade.errorDefault("SearchRemoteServerTask::doInBackground errore " + exception.getMessage());
                FirebaseCrash.report(exception);
                // Publishing 254 fills the progress bar before the failed task finishes.
                publishProgress(new Integer[]{254});
                riuscito = false;
            }
            return riuscito;
        }


        /**
         * Runs on the UI thread. It hides the progress bar and shows the found hosts only when at
         * least one answered, so an empty scan leaves the previous list in place. It then restores
         * the label, unlocks the seek bar and clears stopsearch for the next run.
         */
        @
                Override
        protected final void onPostExecute(Object result) {
            Boolean success;
            success = (Boolean) result;
            new StringBuilder("SearchRemoteServerTask::onPostExecute success = ").append(success);
            progressBarTotale.setVisibility(View.GONE);
            if ((foundServers != null) && (foundServers.size() > 0)) {
                ArrayAdapter<InetAddress> arrayAdapter
                        = new ArrayAdapter<>(mainActivity, R.layout.list_item_activated, foundServers);
                listViewRemoteServer.setAdapter(arrayAdapter);
            }
            searchButton.setText(R.string.searchLabel);
            seekBar.setEnabled(true);
            stopsearch = false;
        }


        @
                Override
        protected final void onProgressUpdate(Object[] values) {   //E' un intero passato
            // Both publishProgress calls in this task pass an Integer[], so the cast holds.
            Integer[] valori = (Integer[]) values;
            Integer valore = valori[0];
            progressBarTotale.setProgress(valore);
        }
    }

    /* On Destroy disattivare il ricevitore */
    private final class WifiStateReceiver extends BroadcastReceiver {

        /**
         * Both fields are refreshed at the start of every onReceive and read by printScanResults.
         */
        private WifiManager wifiManager;
        private Context appContext;

        /**
         * Builds a space-separated list of SSIDs in reverse scan order, skipping null results and
         * empty SSIDs.
         */
        private void printScanResults() {
            List<ScanResult> results = wifiManager.getScanResults();
            StringBuffer buffer = new StringBuffer();
            if (results != null) {
                for (int i = results.size() - 1; i >= 0; i--) {
                    ScanResult sr = results.get(i);
                    if (sr != null) {
                        if (!TextUtils.isEmpty(sr.SSID)) {
                            buffer.append(sr.SSID).append(" ");
                        }
                    }
                }
            }
            new StringBuilder("SincroSetupFrafment::WifiScanReceiver::handleScanResultsAvailable lista ")
                    .append(buffer.toString());
        }

        /**
         * Runs on the main thread for the actions registered above, so it can update views
         * directly.
         */
        @
                Override
        public final void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            appContext = context;
            new StringBuilder("SincroSetupFrafment::WifiReceiver::onReceive Action = (").append(action).append(")");
            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            switch (action) {
                case WifiManager.WIFI_STATE_CHANGED_ACTION:
                    int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                    switch (wifiState) {
                        case WifiManager.WIFI_STATE_DISABLED:
                            break;
                        case WifiManager.WIFI_STATE_DISABLING:
                            break;
                        case WifiManager.WIFI_STATE_ENABLING:
                            break;
                        case WifiManager.WIFI_STATE_ENABLED:
                            break;
                        case WifiManager.WIFI_STATE_UNKNOWN:
                            break;
                        default:
                            LogFacade.errorDefault("wifi state is bad");
                    }
                    // Only the final states move the switch; during enabling or disabling it keeps
                    // whatever value the user set.
                    if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                        switchWifi.setChecked(false);
                    } else {
                        if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                            switchWifi.setChecked(true);
                        }
                    }
                    break;
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    // When the radio is off, the label and the search button keep their previous
                    // values; otherwise the label shows the SSID followed by the detailed state.
                    if (wifiManager.isWifiEnabled()) {
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        String staInfo = wifiInfo.getSSID() + networkInfo.getDetailedState();
                        wifistate.setText(staInfo);
                        // Only a fully CONNECTED state enables search; every other state,
                        // including connecting, disables it, and DISCONNECTED also resets the
                        // label.
                        if (NetworkInfo.DetailedState.CONNECTED == networkInfo.getDetailedState()) {
                            searchButton.setEnabled(true);
                        } else {
                            if (NetworkInfo.DetailedState.DISCONNECTED == networkInfo.getDetailedState()) {
                                searchButton.setEnabled(false);
                                wifistate.setText("DISCONNECTED");
                            } else {
                                searchButton.setEnabled(false);
                            }
                        }
                    }
                    break;
                case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                    printScanResults();
                    break;
                case WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION:
                case WifiManager.NETWORK_IDS_CHANGED_ACTION:
                    break;
                case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION:
                    SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                    // The presence of the supplicant error extra alone is treated as an
                    // authentication failure; its numeric value is read but only the presence is
                    // tested.
                    boolean disabled = intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR);
                    int errore = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0);
                    if (disabled) {
                        LogFacade.warn("SincroSetupFrafment::WifiScanReceiver::handleSupplicantStateChanged mSupplicantState  = ERROR AUTHENTICATING");
                    } else {
                        new StringBuilder("SincroSetupFrafment::WifiScanReceiver::handleSupplicantStateChanged mSupplicantState  = ")
                                .append(state);
                    }
                    break;
                case WifiManager.RSSI_CHANGED_ACTION:
                    int stat = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
                    new StringBuilder("SincroSetupFrafment::WifiScanReceiver::handleSignalChanged rssi=")
                            .append(String.valueOf(stat));
                    break;
                default:
                    LogFacade.warn("SincroSetupFrafment::WifiScanReceiver::onReceive ::Received an unknown Wifi Intent");
                    break;
            }//switch action
        } //onReceive
    }
}
