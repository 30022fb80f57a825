/*
 * Refreshes the purchase flags once billing setup ends, like InventoryOnSetupListener but with a
 * blocking inventory query. On setup failure it restores the flags saved within the last day. On
 * success it sets each of the four session flags from purchases that are owned and verified.
 * Unlike the asynchronous path, it neither saves the state nor notifies the UpdateListener, and a
 * failed query is only logged.
 */
package it.pelnovex.passwordid.util;

import it.pelnovex.common.logger.LogFacade;

/**
 * Ascoltatore di creazione Inventario
 */
final class RefreshOnSetupListener implements BillingHelper.SetupListener {

    final PurchaseManager manager;

    RefreshOnSetupListener(PurchaseManager obj)
    {
        this.manager = obj;
    }

    @Override
    public final void onSetupFinished(BillingResult result)
    {
        if (!result.isSuccess())
        {
            // Controlla se possiede un piano tariffario
            PurchaseManager.loadPurchaseState(manager);
            // There is no listener call here, so this path does not refresh the UI.
            return;
        }
        if (manager.billingHelper == null)
            return;
        try
        {
            // Sincrona
            Inventory inventory = manager.billingHelper.queryInventory(true, null);


            // Controlla se Ha il backup attivo
            manager.backupPurchase = inventory.getPurchase("managed_backup_passwords");
            // A flag becomes true only when the purchase is owned and its payload verifies. The &&
            // means verifyPayload is skipped for unowned items.
            manager.sessionManager.hasBackup = (manager.backupPurchase != null && PurchaseManager.verifyPayload(manager.backupPurchase, "managed_backup_passwords"));

            new StringBuilder("User is ").append(manager.sessionManager.hasBackup ? "BACKUP" : "NOT BACKUP");

            // Controlla se ha il premium
            manager.premiumPurchase = inventory.getPurchase("managed_premium_passwords");
            manager.sessionManager.hasPremium = (manager.premiumPurchase != null && PurchaseManager.verifyPayload(manager.premiumPurchase, "managed_premium_passwords"));

            new StringBuilder("User is ").append(manager.sessionManager.hasPremium ? "PREMIUM" : "NOT PREMIUM");
            // Controlla se ha il syncronize

            manager.syncPurchase = inventory.getPurchase("managed_syncronize_passwords");
            manager.sessionManager.hasSync = (manager.syncPurchase != null && PurchaseManager.verifyPayload(manager.syncPurchase, "managed_syncronize_passwords"));

            new StringBuilder("User can ").append(manager.sessionManager.hasSync ? "Syncronize" : "NOT Syncronize");

            // Controlla se possiede un piano tariffario
            manager.subscriptionPurchase = inventory.getPurchase("subscription_year_passwords");
            manager.sessionManager.hasYearSubscription = (manager.subscriptionPurchase != null && PurchaseManager.verifyPayload(manager.subscriptionPurchase, "subscription_year_passwords"));

            new StringBuilder("User ").append(manager.sessionManager.hasYearSubscription ? "HAS" : "DOES NOT HAVE").append(" year subscription.");
        }
        catch (IabException e)
        {
            // If the query throws, nothing above has been assigned yet, so all four flags and
            // purchase fields keep their previous values.
            LogFacade.errorDefault(e.getMessage());
        }
    }

}
