// Stand-in for the Play in-app billing helper (host service): a purchase of one SKU; its signature
// is the developer payload the purchase flow was launched with, handed back as Play hands it back.
package it.pelnovex.passwordid.util;

public final class Purchase {

    public final String sku;
    public final String signature;

    public Purchase(String sku, String signature) {
        this.sku = sku;
        this.signature = signature;
    }
}
