// Stand-in for the Play in-app billing helper (host service, not available here). There is no Play
// billing service on this machine, so it answers unpaid: setup fails (no billing service),
// and without setup a purchase flow or an inventory query throws IllegalStateException.
// Only a test's own call to answerPaid(true) makes it answer paid: setup succeeds, a purchase succeeds and
// is kept as owned (with the payload it was launched with), and the inventory lists the owned purchases.
package it.pelnovex.passwordid.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

public class BillingHelper {

    private static boolean paid = false;
    private static final Inventory owned = new Inventory();

    public boolean setupDone = false;
    public boolean bound = false;
    public boolean disposed = false;
    public ServiceConnection serviceConnection;
    public Context context;
    public IBinder service;
    public PurchaseFinishedListener purchaseListener;
    private boolean debugLog = false;

    /** Solo per i test: fa rispondere pagato (true) o non pagato (false, e dimentica gli acquisti). */
    static synchronized void answerPaid(boolean answer) {
        paid = answer;
        if (!answer) {
            owned.purchases.clear();
        }
    }

    /**
     * The key is ignored in this stub, so no purchase is ever checked against it; the Play billing
     * helper keeps the key to verify each purchase's signature.
     */
    public BillingHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
    }

    public void enableLogging() {
        debugLog = true;
    }

    public void logDebug(String msg) {
        if (debugLog) {
            Log.d("BillingHelper", msg);
        }
    }

    public void startSetup(SetupListener listener) {
        logDebug("Configurazione degli acquisti in corso.");
        if (!paid) {
            listener.onSetupFinished(new BillingResult(3, "Nessun servizio di pagamento su questo dispositivo."));
            return;
        }
        setupDone = true;
        listener.onSetupFinished(new BillingResult(0, "Acquisti configurati."));
    }

    public void launchPurchaseFlow(Activity act, String sku, PurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, "inapp", listener, extraData);
    }

    public void launchPurchaseFlow(Activity act, String sku, String itemType, PurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        purchaseListener = listener;
        Purchase purchase = new Purchase(sku, extraData);
        synchronized (BillingHelper.class) {
            owned.purchases.put(sku, purchase);
        }
        logDebug("Acquisto registrato: " + sku);
        listener.onPurchaseFinished(new BillingResult(0, "Acquisto riuscito."), purchase);
    }

    /** Il flusso d'acquisto di questo sostituto non apre alcuna activity: nessun risultato e' suo. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        checkSetupDone("queryInventory");
        Inventory inventory = new Inventory();
        synchronized (BillingHelper.class) {
            inventory.purchases.putAll(owned.purchases);
        }
        return inventory;
    }

    /**
     * The query runs and the listener is called on the caller's thread before this returns,
     * whereas the Play billing helper queries on a background thread and posts the result back to
     * the UI thread.
     */
    public void queryInventoryAsync(QueryInventoryListener listener) {
        try {
            listener.onQueryInventoryFinished(new BillingResult(0, "Acquisti posseduti letti."), queryInventory(true, null));
        } catch (IabException e) {
            listener.onQueryInventoryFinished(e.result, null);
        }
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("Acquisti non configurati, impossibile eseguire " + operation);
        }
    }

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }
}
