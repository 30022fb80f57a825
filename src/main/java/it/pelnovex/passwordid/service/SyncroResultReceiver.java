/*
 * Bridges sync status to a single ResultListener. Results sent through the ResultReceiver arrive
 * in onReceiveResult and are forwarded with their own codes. The StatusListener emit methods put
 * the text under Intent.EXTRA_TEXT and call the listener directly with code 3. Nothing is
 * delivered while listener is null.
 */
package it.pelnovex.passwordid.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import it.pelnovex.passwordid.LoggerSetup;
import it.pelnovex.passwordid.syncro.StatusListener;

public final class SyncroResultReceiver extends ResultReceiver implements StatusListener {

    /**
     * Public and assigned after construction; anything arriving before it is set is lost.
     */
    public ResultListener listener;
    
    public interface ResultListener {
        void onResult(int resultCode, Bundle resultData);
    }

    public SyncroResultReceiver(Handler handler) {
        super(handler);
        LoggerSetup.init();
    }

    /**
     * Runs on the caller's thread rather than through the Handler, and every severity shares code
     * 3, so the listener cannot tell info from error on this path.
     */
    @Override
    public final void emitInfo(String message){
        if(listener != null){
            Bundle bundle = new Bundle();
            bundle.putString(Intent.EXTRA_TEXT, message);
            listener.onResult(3, bundle);

        }
    }

    @Override
    public final void emitWarning(String message){
        if(listener != null){
            Bundle bundle = new Bundle();
            bundle.putString(Intent.EXTRA_TEXT, message);
            listener.onResult(3, bundle);
        }
    }

    @Override
    public final void emitError(String message){
        if(listener != null){
            Bundle bundle = new Bundle();
            bundle.putString(Intent.EXTRA_TEXT, message);
            listener.onResult(3, bundle);

        }
    }

    @Override
    public final void emitDebug(String message){
        if(listener != null){
            Bundle bundle = new Bundle();
            bundle.putString(Intent.EXTRA_TEXT, message);
            listener.onResult(3, bundle);
        }
    }


    /**
     * Runs on the Handler's thread when one was given to the constructor, carrying whatever code
     * the sender chose, such as those IntentSyncroService sends.
     */
    @Override
    protected final void onReceiveResult(int resultCode, Bundle resultData) {
        if (listener != null) {
            listener.onResult(resultCode, resultData);
        }
    }
}
