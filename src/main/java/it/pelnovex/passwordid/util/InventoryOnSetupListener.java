/*
 * Reacts to the end of billing setup for a PurchaseManager. On failure it falls back to the saved
 * purchase state and notifies the manager's listener. On success it starts an asynchronous
 * inventory query, whose answer goes to the manager's inventoryListener.
 */
package it.pelnovex.passwordid.util;

import it.pelnovex.common.logger.LogFacade;
import it.pelnovex.passwords.R;

/**
 * Ascoltatore di creazione Inventario
 */
public final class InventoryOnSetupListener implements BillingHelper.SetupListener {

    final PurchaseManager manager;

    public InventoryOnSetupListener(PurchaseManager obj)
    {
        this.manager = obj;
    }

    @Override
    public final void onSetupFinished(BillingResult result) {

        if (!result.isSuccess())
        {
            LogFacade.errorDefault("" + manager.activity.getString(R.string.msg_error_setup_iabHelper, result));

            // Restoring the cached state before onUpdate means the UI refreshes with flags saved
            // less than a day ago, not with whatever was in memory.
            PurchaseManager.loadPurchaseState(manager);

            if (manager.listener != null)
                manager.listener.onUpdate();
            return;
        }
        // With no helper, nothing is queried and the listener is not called on this success path.
        if (manager.billingHelper == null)
            return;
        try {

            // Asincrona
            manager.billingHelper.queryInventoryAsync(manager.inventoryListener);

        } catch (IllegalStateException e) {
            LogFacade.errorDefault(e.getMessage());
        }
    }
}
