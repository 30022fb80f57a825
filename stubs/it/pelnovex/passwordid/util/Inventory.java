// Stand-in for the Play in-app billing helper (host service): the purchases owned, by SKU.
package it.pelnovex.passwordid.util;

import java.util.HashMap;
import java.util.Map;

public final class Inventory {

    final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
