/*
 * Drives in-app purchases for four products (a backup, a premium and a sync item, and a yearly
 * subscription) and mirrors them into boolean flags on the shared FingerprintSessionManager. The
 * buy methods create an encrypted payload and launch the purchase flow. purchaseListener checks
 * the returned purchase with verifyPayload and sets the matching flag, while inventoryListener
 * rebuilds all four flags from the owned inventory. After each change the flags are saved to the
 * database with savePurchaseState and the UpdateListener is told; when billing fails,
 * loadPurchaseState restores flags saved less than a day ago. billingHelper is not assigned in
 * this class, and while it is null the buy methods and listeners return without acting.
 */
package it.pelnovex.passwordid.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import it.pelnovex.crypto.DesCipher;
import it.pelnovex.crypto.PasswordHasher;
import it.pelnovex.common.encoding.StringDecoder;
import it.pelnovex.common.logger.LogFacade;
import it.pelnovex.passwordid.FingerprintSessionManager;
import it.pelnovex.passwordid.backup.DataStore;
import it.pelnovex.passwordid.entry.BackupHeader;
import it.pelnovex.passwordid.entry.EncryptedField;
import it.pelnovex.passwords.R;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Calendar;

/**
 * Gestore degli acquisti.
 */
public final class PurchaseManager {
    public BillingHelper billingHelper;

    /* ITEM INVENTARIO */
    public Purchase backupPurchase = null;
    /**
     * These Purchase fields hold what the last successful inventory query returned for each SKU,
     * or null when the item is not owned; purchaseListener does not fill them.
     */
    public Purchase premiumPurchase = null;
    public Purchase syncPurchase = null;
    public Purchase subscriptionPurchase = null;

    private boolean setupDone = false;

    /**
     * Opened from the session manager in the constructor. It holds the in-app info header that
     * loadPurchaseState reads and savePurchaseState writes.
     */
    DataStore database;
    public Activity activity;
    public  FingerprintSessionManager sessionManager = null;

    /**
     * A counter raised by one per successful consumption, up to a limit of 4. It is also set to 4
     * when the yearly subscription is found or bought. Only the consumption path writes it to the
     * activity preferences.
     */
    int tank;

    /**
     * Takes the session manager singleton and opens its database here, so the database is ready
     * before any billing callback saves state.
     */
    public  PurchaseManager(final UpdateListener listener, Activity activity) {
        sessionManager = FingerprintSessionManager.getSessionManager();
        database = sessionManager.openDatabase();
        this.listener = listener;
        this.activity = activity;
    }

    /* Ascoltatore di update utente */
    public final UpdateListener listener;


    /**
     * Follows the same path as the other buy methods, but launches with item type "subs" because
     * this product is a subscription; the other three use the overload without a type.
     */
    public final void buySubscription(){
        String payload = createPayload("subscription_year_passwords");
        // A null payload means hashing failed inside createPayload, so no flow is started and the
        // user sees a connection error.
        if(payload == null)
        {
            LogFacade.errorDefault("MainActivity::onBuyAbbonamento errore creazione payload");
            reportError(activity.getString(R.string.msg_error_connection));
        }
        else
        {
            // Without a helper the call does nothing, with no log line and no toast.
            if(billingHelper != null)
            {
                try{
                    // The outcome arrives later in purchaseListener. An IllegalStateException from
                    // the helper is shown as a connection error.
                    billingHelper.launchPurchaseFlow(activity, "subscription_year_passwords", "subs", purchaseListener, payload);
                }
                catch(IllegalStateException e)
                {
                    LogFacade.warn("MainActivity::onBuyAbbonamento errore ="+e.getMessage());
                    reportError(activity.getString(R.string.msg_error_connection));
                }
            }
        }
    }

    /**
     * Buys the sync item with the same payload, null-helper and error handling as buySubscription.
     */
    public final void buySync() {
        String payload = createPayload("managed_syncronize_passwords");
        if(payload == null)
        {
            LogFacade.errorDefault("MainActivity::onBuySyncronize errore creazione payload");
            reportError(activity.getString(R.string.msg_error_connection));
        }
        else
        {
            if(billingHelper != null)
            {
                try{
                    billingHelper.launchPurchaseFlow(activity, "managed_syncronize_passwords", purchaseListener, payload);
                }
                catch(IllegalStateException e)
                {
                    LogFacade.warn("MainActivity::onBuySyncronize errore ="+e.getMessage());
                    reportError(activity.getString(R.string.msg_error_connection));
                }
            }
        }
    }


    /**
     * Buys the premium item with the same handling as the other buy methods.
     */
    public final void buyPremium() {
        String payload = createPayload("managed_premium_passwords");
        if(payload == null)
        {
            LogFacade.errorDefault("MainActivity::onBuyPremium errore creazione payload");
            reportError(activity.getString(R.string.msg_error_connection));
        }
        else
        {
            if(billingHelper != null)
            {
                try{
                    billingHelper.launchPurchaseFlow(activity,
                            "managed_premium_passwords", purchaseListener, payload);
                }
                catch(IllegalStateException e)
                {
                    LogFacade.warn("MainActivity::onBuyPremium errore ="+e.getMessage());
                    reportError(activity.getString(R.string.msg_error_connection));
                }
            }
        }
    }

    public final void buyBackup() {
        String payload = createPayload("managed_backup_passwords");
        if(payload == null)
        {
            LogFacade.errorDefault("MainActivity::onBuyBackup errore creazione payload");
            reportError(activity.getString(R.string.msg_error_connection));
        }
        else
        {
            if(billingHelper != null)
            {
                try{
                    billingHelper.launchPurchaseFlow(activity,
                            "managed_backup_passwords", purchaseListener, payload);
                }
                catch(IllegalStateException e)
                {
                    LogFacade.warn("MainActivity::onBuyBackup errore ="+e.getMessage());
                    reportError(activity.getString(R.string.msg_error_connection));
                }
            }
        }
    }

    /* Azzeramento dello stato di un acquisto (menu del log) */
    public final void onResetBuyBackup() {
        // Each reset clears one local flag and saves it. The store purchase is left untouched, so
        // the next successful inventory query sets the flag again if the item is still owned and
        // verifies.
        sessionManager.hasBackup = false;
        onResetBuy();
    }

    public final void onResetBuyPremium() {
        sessionManager.hasPremium = false;
        onResetBuy();
    }

    public final void onResetBuySyncronize() {
        sessionManager.hasSync = false;
        onResetBuy();
    }

    public final void onResetBuyAbbonamento() {
        sessionManager.hasYearSubscription = false;
        onResetBuy();
    }

    /**
     * Persists all four flags with a fresh timestamp first, then refreshes the UI.
     */
    private void onResetBuy() {
        savePurchaseState(this);
        if(listener != null)
            listener.onUpdate();
    }


    /**
     * Ascoltatore di avvenuto acquisto.
     */
    private final BillingHelper.PurchaseFinishedListener purchaseListener
            = new BillingHelper.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            new StringBuilder("Purchase finished: ").append(result).append(", purchase: ").append(purchase);
            // A missing helper means the billing session is gone, so late results are dropped
            // without changing any flag.
            if (billingHelper == null)
            {
                return;
            }
            if(result.isFailure())
            {
                // -1005: acquisto annullato dall'utente
                if(result.response != -1005)
                {
                    // Every failure code except the one above is shown to the user together with
                    // the result text.
                    reportError(activity.getString(R.string.msg_error_purchase, result));
                }
            }
            else if (!verifyPayload(purchase, purchase.sku))
            {
                // A purchase that fails verification against its own SKU grants nothing: no flag
                // changes and nothing is saved.
                reportError(activity.getString(R.string.msg_error_purchase_authenticity));
            }
            else
            {
                // Only the matching flag is set to true and the others keep their values.
                // savePurchaseState then writes all four with the current date, which restarts the
                // one-day window that loadPurchaseState uses. An unknown SKU changes nothing.
                switch (purchase.sku)
                {
                    case "managed_premium_passwords":
                        showToast(activity.getString(R.string.msg_thank_premium));
                        sessionManager.hasPremium = true;

                        if(listener != null)
                            listener.onUpdate();
                        // salva lo stato degli acquisti
                        savePurchaseState(PurchaseManager.this);
                        break;
                    case "managed_backup_passwords":
                        showToast(activity.getString(R.string.msg_thank_backup));
                        sessionManager.hasBackup = true;

                        if(listener != null)
                            listener.onUpdate();
                        // salva lo stato degli acquisti
                        savePurchaseState(PurchaseManager.this);
                        break;
                    case "managed_syncronize_passwords":
                        showToast(activity.getString(R.string.msg_thank_syncronize));
                        sessionManager.hasSync = true;

                        if(listener != null)
                            listener.onUpdate();
                        // salva lo stato degli acquisti
                        savePurchaseState(PurchaseManager.this);
                        break;
                    case "subscription_year_passwords":
                        showToast(activity.getString(R.string.msg_thank_abonamento));
                        sessionManager.hasYearSubscription = true;
                        // Buying the subscription fills the tank to its limit of 4 in memory only;
                        // this path does not write it to preferences.
                        tank = 4;

                        if(listener != null)
                            listener.onUpdate();
                        // salva lo stato degli acquisti
                        savePurchaseState(PurchaseManager.this);
                        break;
                    default:
                        break;
                }
            }
        }
    };


    /**
     * Ascoltatore di effetivo consumo del valore.
     */
    public final BillingHelper.ConsumeFinishedListener consumeListener
            = new BillingHelper.ConsumeFinishedListener() {

        @Override
        public void onConsumeFinished(Purchase purchase, BillingResult result) {
            new StringBuilder("Consumption finished. Purchase: ").append(purchase).append(", result: ").append(result);
            if (billingHelper == null)
                return;

            if (result.isSuccess())
            {
                // For example, a tank of 2 becomes 3, and once the tank reaches 4 it stays at 4,
                // so repeated consumptions never push it past the limit.
                if(tank != 4)
                    ++tank;
                else
                    tank = 4;
                /* Aggiorna il carburante su riserva */
                SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
                // The value is stored in this activity's private preferences under "tank". apply
                // writes it without blocking the caller.
                editor.putInt("tank", tank);
                editor.apply();
                new StringBuilder("Saved data: tank = ").append(String.valueOf(tank));
            }
            else
            {
                reportError(activity.getString(R.string.msg_error_consuming, result));
            }
            // The listener is notified after both successful and failed consumptions.
            if(listener != null)
                listener.onUpdate();
        }
    };

    /**
     *  Ascoltatore del job di refresh dell'inventario e di avvenuto acquisto.
     */
    public final BillingHelper.QueryInventoryListener inventoryListener =
            new BillingHelper.QueryInventoryListener() {

        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            if (billingHelper == null)
            {
                return;
            }
            if (result.isFailure())
            {
                // After a failed query the flags come from the database instead, and count only if
                // they were saved less than 86400000 ms (24 hours) ago.
                reportError(activity.getString(R.string.msg_error_query_inventory, result));

                // Controlla se possiede un piano tariffario
                loadPurchaseState(PurchaseManager.this);

                if(listener != null)
                    listener.onUpdate();

                if(!sessionManager.hasPremium)
                {
                    sessionManager.hasPremium = false;
                    if(listener != null)
                        listener.onUpdate();
                }
            }
            else
            {

                /*  Controlla se possiede l'inventario. */

                backupPurchase = inventory.getPurchase("managed_backup_passwords");
                // Each flag needs both an owned purchase and a verified payload. An owned but
                // unverified purchase counts as not owned, yet the Purchase object is still kept
                // in its field.
                sessionManager.hasBackup = (backupPurchase != null && verifyPayload(backupPurchase, "managed_backup_passwords"));

                new StringBuilder("User is ").append(sessionManager.hasBackup ? "BACKUP" : "NOT BACKUP");

                premiumPurchase = inventory.getPurchase("managed_premium_passwords");
                sessionManager.hasPremium = (premiumPurchase != null && verifyPayload(premiumPurchase, "managed_premium_passwords"));

                new StringBuilder("User is ").append(sessionManager.hasPremium ? "PREMIUM" : "NOT PREMIUM");

                syncPurchase = inventory.getPurchase("managed_syncronize_passwords");
                sessionManager.hasSync = (syncPurchase != null && verifyPayload(syncPurchase, "managed_syncronize_passwords"));

                new StringBuilder("User can ").append(sessionManager.hasSync ? "Syncronize" : "NOT Syncronize");

                subscriptionPurchase = inventory.getPurchase("subscription_year_passwords");
                sessionManager.hasYearSubscription = (subscriptionPurchase != null && verifyPayload(subscriptionPurchase, "subscription_year_passwords"));

                new StringBuilder("User ").append(sessionManager.hasYearSubscription ? "HAS" : "DOES NOT HAVE").append(" year subscription.");

                // aggiorna carburante
                if(sessionManager.hasYearSubscription)
                    tank = 4;


                if(listener != null)
                    listener.onUpdate();

                // salva lo stato degli acquisti
                savePurchaseState(PurchaseManager.this);

                if(!sessionManager.hasPremium)
                {
                    sessionManager.hasPremium = false;
                    if(listener != null)
                        listener.onUpdate();

                }
            }
        }
    };


    /**
     * Ripristina lo stato degli acquisti salvato nel database,
     * valido per un giorno dal salvataggio.
     * @param manager Gestore da aggiornare.
     */
    static void loadPurchaseState(PurchaseManager manager)
    {
        // The header's fields are reused for purchases: edited for backup, new for premium,
        // deleted for sync, and last updated for the subscription. This matches what
        // savePurchaseState writes.
        BackupHeader header = manager.database.readInAppInfo();

        // A flag is restored only if the header reports it set and its time is less than one day
        // old. For example, a backup saved at 10:00 counts until 10:00 the next day and reads as
        // false after that.
        if (header.isEdited() && System.currentTimeMillis() < header.getEditedTime() + 86400000L) {
            manager.sessionManager.hasBackup = true;
        } else {
            manager.sessionManager.hasBackup = false;
        }
        if (header.isNew() && System.currentTimeMillis() < header.getNewTime() + 86400000L) {
            manager.sessionManager.hasPremium = true;
        } else {
            manager.sessionManager.hasPremium = false;
        }
        if (header.isDeleted() && System.currentTimeMillis() < header.getDeletedTime() + 86400000L) {
            manager.sessionManager.hasSync = true;
        } else {
            manager.sessionManager.hasSync = false;
        }
        if (header.isLastUpdated() && System.currentTimeMillis() < header.getLastUpdateTime() + 86400000L) {
            manager.sessionManager.hasYearSubscription = true;
        } else {
            manager.sessionManager.hasYearSubscription = false;
        }

        new StringBuilder("User is ").append(manager.sessionManager.hasBackup ? "BACKUP" : "NOT BACKUP");
        new StringBuilder("User is ").append(manager.sessionManager.hasPremium ? "PREMIUM" : "NOT PREMIUM");
        new StringBuilder("User can ").append(manager.sessionManager.hasSync ? "Syncronize" : "NOT Syncronize");
        new StringBuilder("User ").append(manager.sessionManager.hasYearSubscription ? "HAS" : "DOES NOT HAVE").append(" year subscription.");
    }

    /**
     * Salva nel database lo stato degli acquisti con la data corrente.
     * @param manager Gestore da salvare.
     */
    static void savePurchaseState(PurchaseManager manager)
    {
        BackupHeader header = new BackupHeader();

        // Each stamp is the formatted current date followed by "1" when the flag is set or "0"
        // when it is not. All four stamps are always written, so a false flag overwrites an
        // earlier true one.
        String backupDate = header.dateFormat.format(Calendar.getInstance().getTime());
        if (manager.sessionManager.hasBackup) {
            header.editedStamp = new EncryptedField(backupDate + "1");
        } else {
            header.editedStamp = new EncryptedField(backupDate + "0");
        }
        String subscriptionDate = header.dateFormat.format(Calendar.getInstance().getTime());
        if (manager.sessionManager.hasYearSubscription) {
            header.lastUpdateStamp = new EncryptedField(subscriptionDate + "1");
        } else {
            header.lastUpdateStamp = new EncryptedField(subscriptionDate + "0");
        }
        String premiumDate = header.dateFormat.format(Calendar.getInstance().getTime());
        if (manager.sessionManager.hasPremium) {
            header.newStamp = new EncryptedField(premiumDate + "1");
        } else {
            header.newStamp = new EncryptedField(premiumDate + "0");
        }
        String syncDate = header.dateFormat.format(Calendar.getInstance().getTime());
        if (manager.sessionManager.hasSync) {
            header.deletedStamp = new EncryptedField(syncDate + "1");
        } else {
            header.deletedStamp = new EncryptedField(syncDate + "0");
        }
        // The new header replaces the stored in-app info in a single update call.
        manager.database.updateInAppInfo(header);
    }

    /**
     * Verifica validità del payload.
     * @param p Acquisto da verificare.
     * @param payload SKU dell'acquisto.
     * @return true se corretto, false in caso contrario.
     */
    static boolean verifyPayload(Purchase p, String payload)
    {
        // The result starts false, so an exception from any verification step makes the purchase
        // count as not verified.
        boolean dbg = false;

        // Decifra la firma dell'acquisto
        String publicKey = DesCipher.decryptDefault(p.signature);

        try
        {
            // The text being checked is the same decoded prefix plus SKU that createPayload
            // hashes. It is checked against the value obtained by decrypting the purchase
            // signature with DesCipher.
            dbg = PasswordHasher.verify(StringDecoder.decode("LicjIPNraPOXgzG8zPftOV5G5IKdiU5v6z/mAkrci8J+JEUBYKB3z4r/CzRK19oDX/FSnZoy87Gk9PVN0AhkuPiyucL5NJQRVgF4Ch/1pBHOZKx3wzmVS5dX37l6wdg/VjIO5jjG1rz2gbnnY+Mhe0RbxuMK7iBClG1awpmI+XOKfdmWiz518erxQNYng+BT35P5qp3BSBMVWjhaUFMjt5pEqRClZE1Qz+T2ppIpiRwQDylkCEf4vFv3K52ZWqWlU0yrIuPLpml/niG3FZ+u7qAf6Mz/nNVHE0Ogk3rdccKDncaGMBTbeRBRCrzspl2glYb0w464gseMnDTkWYDXefg5M/umshBtCKSxY+UwEjEeIiJkXy4kOCCYaTtVdyMPBSMwL+Gm") + payload, publicKey);
        }
        catch (NoSuchAlgorithmException e)
        {
            LogFacade.errorDefault("EXCEPTION  VERIFICA PAYLOAD");
        }
        catch (InvalidKeySpecException e)
        {
            LogFacade.errorDefault("EXCEPTION 2  VERIFICA PAYLOAD");
        }
        catch (Exception e)
        {
            LogFacade.errorDefault("EXCEPTION 3  VERIFICA PAYLOAD");
        }
        return dbg;
    }

    /**
     * Calcola il payload cifrato della transazione per lo SKU indicato.
     * @param sku Chiave univoca della tipologia di acquisto.
     * @return La chiave calcolata, null in caso di errore.
     */
    private static String createPayload(String sku)
    {

        // The hash input is the decoded prefix followed by the SKU, so each product gets a
        // different input.
        String input = StringDecoder.decode("LicjIPNraPOXgzG8zPftOV5G5IKdiU5v6z/mAkrci8J+JEUBYKB3z4r/CzRK19oDX/FSnZoy87Gk9PVN0AhkuPiyucL5NJQRVgF4Ch/1pBHOZKx3wzmVS5dX37l6wdg/VjIO5jjG1rz2gbnnY+Mhe0RbxuMK7iBClG1awpmI+XOKfdmWiz518erxQNYng+BT35P5qp3BSBMVWjhaUFMjt5pEqRClZE1Qz+T2ppIpiRwQDylkCEf4vFv3K52ZWqWlU0yrIuPLpml/niG3FZ+u7qAf6Mz/nNVHE0Ogk3rdccKDncaGMBTbeRBRCrzspl2glYb0w464gseMnDTkWYDXefg5M/umshBtCKSxY+UwEjEeIiJkXy4kOCCYaTtVdyMPBSMwL+Gm") + sku;
        String generatedSecuredPasswordHash = null;

        try
        {
            final String SEPARATOR = ":";

            char[] chars = input.toCharArray();
            final SecureRandom RANDOM = new SecureRandom();
            final int HASH_BYTE_SIZE = 24;
            final int  PBKDF2_ITERATIONS = 100;

            // Generate a random salt
            byte[] salt = new byte[HASH_BYTE_SIZE];
            // A fresh 24-byte salt on every call makes each payload differ, even for the same SKU.
            RANDOM.nextBytes(salt);

            // Hash the password
            byte[] hash = PasswordHasher.pbkdf2(chars, salt, PBKDF2_ITERATIONS, HASH_BYTE_SIZE);

            // The result has the form iterations:salt:hash. The first part is the number 100, the
            // other two are hex text of 24 bytes each, and the whole string is encrypted
            // afterwards.
            StringBuilder strBuild = new StringBuilder();
            strBuild.append(PBKDF2_ITERATIONS);
            strBuild.append(SEPARATOR);
            strBuild.append(PasswordHasher.toHex(salt));
            strBuild.append(SEPARATOR);
            strBuild.append(PasswordHasher.toHex(hash));

            // Format: iterations:salt:hash
            generatedSecuredPasswordHash =  strBuild.toString();

            // Cifra
            generatedSecuredPasswordHash = DesCipher.encryptDefault(generatedSecuredPasswordHash);
        }
        catch (NoSuchAlgorithmException e)
        {
            LogFacade.errorDefault("EXCEPTION  CREATE PAYLOAD");
        }
        catch (InvalidKeySpecException e)
        {
            LogFacade.errorDefault("EXCEPTION 2  CREATE PAYLOAD");
        }

        // The result stays null when either checked exception is caught, which the buy methods
        // treat as a payload error.
        return generatedSecuredPasswordHash;
    }

    /** Mostra un report di errore. */
    public final void reportError(String message) {
        // Logs the message and shows it as a long toast; used for every user-facing billing error.
        LogFacade.errorDefault("**** TrivialDrive Error: " + message);
        showToast(message);
    }

    /** Mostra un toast nel display.
     * @param message Messaggio di notifica.
     */
    final void showToast(String message)
    {
        // Without an activity nothing is shown, but reportError has already logged the message.
        if(this.activity != null)
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Called after changes to the purchase flags or the tank so observers can refresh.
     */
    public static interface UpdateListener{
        public void onUpdate();
    }

}
