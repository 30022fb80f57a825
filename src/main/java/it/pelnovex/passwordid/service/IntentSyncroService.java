/*
 * Runs a TCP listener on a worker thread that accepts sync connections and hands each one to a new
 * SyncroServerThread, passing itself as the StatusListener those threads report through.
 * Credentials, port, timeout and a ResultReceiver come from the start intent. Progress reaches the
 * caller as result codes, with the message under Intent.EXTRA_TEXT: 0 started, 2 listener error, 4
 * info, 5 error, 6 warning, 7 debug. The accept loop blocks onHandleIntent until isRunning drops.
 * onDestroy clears it before closing the socket, so the pending accept fails and the loop ends.
 */
package it.pelnovex.passwordid.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.google.firebase.crash.FirebaseCrash;

import it.pelnovex.common.logger.LogFacade;
import it.pelnovex.passwordid.LoggerSetup;
import it.pelnovex.passwordid.syncro.StatusListener;
import it.pelnovex.passwordid.syncro.SyncroServerThread;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class IntentSyncroService extends IntentService implements StatusListener {
    private ResultReceiver resultReceiver;
    private ServerSocket serverSocket = null;
    /**
     * Volatile because onDestroy clears it from a different thread than the one blocked in the
     * accept loop; it starts true and is set true again each time listening begins.
     */
    private volatile boolean isRunning = true;
    public IntentSyncroService() {
        super(IntentSyncroService.class.getName());
        LoggerSetup.init();
    }
    
    /**
     * Reached through the StatusListener passed to each SyncroServerThread; messages are dropped
     * while resultReceiver is still null.
     */
    @Override
    public final void emitInfo(String message){
        if(resultReceiver != null){
            Bundle bundle = new Bundle();
            bundle.putString(Intent.EXTRA_TEXT, message);
            resultReceiver.send(4, bundle);
        }
    }

    
    @Override
    public final void emitWarning(String message){
        if(resultReceiver != null){
            Bundle bundle = new Bundle();
            bundle.putString(Intent.EXTRA_TEXT, message);
            resultReceiver.send(6, bundle);
        }
    }

    @Override
    public final void emitError(String message){
        if(resultReceiver != null){
            Bundle bundle = new Bundle();
            bundle.putString(Intent.EXTRA_TEXT, message);
            resultReceiver.send(5, bundle);
        }
    }

    @Override
    public final void emitDebug(String message){
        if(resultReceiver != null){
            Bundle bundle = new Bundle();
            bundle.putString(Intent.EXTRA_TEXT, message);
            resultReceiver.send(7, bundle);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(serverSocket!=null) {
            try {
                // Cleared before the close, so the SocketException that the closed socket raises
                // in accept is followed by the loop condition failing; otherwise the loop would
                // keep calling accept on a closed socket.
                this.isRunning = false;
                if(!serverSocket.isClosed())
                    serverSocket.close();

            } catch (SocketException e) {
                LogFacade.errorDefault("IntentSyncroService::onDestroy SocketException " + e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                LogFacade.errorDefault("IntentSyncroService::onDestroy IOException " + e.getMessage());
                e.printStackTrace();
                FirebaseCrash.report(e);
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        this.resultReceiver = intent.getParcelableExtra("receiver");
        final String user = intent.getStringExtra("user");
        final String password = intent.getStringExtra("password");
        // When the extras are absent the port defaults to 4445 and the per-connection timeout to
        // 5000, which is passed unchanged to each SyncroServerThread.
        final int port = intent.getIntExtra("port", 4445);
        final int timeout = intent.getIntExtra("timeoutComunicazione", 5000);
        // One bundle is reused for every error report, so each send overwrites the previous
        // EXTRA_TEXT.
        final Bundle bundle = new Bundle();
        // With an empty or missing user or password nothing is listened on and the service only
        // stops itself.
        if(!TextUtils.isEmpty(user) && !TextUtils.isEmpty(password)) {
            // Code 0 with an empty bundle tells the caller the listener is starting, before the
            // socket is bound.
            this.resultReceiver.send(0, Bundle.EMPTY);
            
            try {
                this.isRunning = true;
                // A bind failure, for example a port already in use, jumps to the outer catch and
                // is reported as code 2 with the port in the message.
                this.serverSocket = new ServerSocket(port);
                LogFacade.info("IntentSyncroService::onHandleIntent Server sincronizzazzione in ascolto sulla porta:" + port);
                while (this.isRunning) {
                    try {
                        Socket syncroSocket = this.serverSocket.accept();
                        // Each connection gets its own thread, so the loop returns to accept at
                        // once; the threads are not tracked and keep running after the loop ends.
                        new SyncroServerThread(syncroSocket, this, user, password, timeout).start();

                    } catch (SocketException e) {
                        // Per-connection errors are reported as code 2 but do not end the loop;
                        // only isRunning does.
                        LogFacade.errorDefault("IntentSyncroService::onHandleIntent SocketException " + e.getMessage());
                        bundle.putString(Intent.EXTRA_TEXT, e.getMessage());
                        this.resultReceiver.send(2, bundle);
                        e.printStackTrace();
                    } catch (IOException e) {
                        LogFacade.errorDefault("IntentSyncroService::onHandleIntent SocketException " + e.getMessage());
                        bundle.putString(Intent.EXTRA_TEXT, e.getMessage());
                        this.resultReceiver.send(2, bundle);
                        e.printStackTrace();
                        FirebaseCrash.report(e);
                    }
                }
                // Closes the socket on a normal loop exit; after onDestroy it is already closed
                // and the check skips it.
                try {
                    if(!this.serverSocket.isClosed())
                        this.serverSocket.close();
                } catch (IOException e) {
                    LogFacade.errorDefault("IntentSyncroService::onHandleIntent error = " + e.getMessage());
                    bundle.putString(Intent.EXTRA_TEXT, e.getMessage());
                    this.resultReceiver.send(2, bundle);
                    e.printStackTrace();
                    FirebaseCrash.report(e);
                }
            } catch (IOException e) {
                String errorMsg = "SyncroMultiServer::run error Could not listen on port:"+port+" for error "+ e.getMessage();
                LogFacade.errorDefault(errorMsg)  ;
                bundle.putString(Intent.EXTRA_TEXT, errorMsg);
                this.resultReceiver.send(2, bundle);
                FirebaseCrash.report(e);
            }
        }
        // Reached on every path, including missing credentials and a failed bind.
        stopSelf();

    }
}
