/*
 * Selection-mode contract. RecyclerTouchListener reads only isSelecteditems.
 */
package it.pelnovex.passwordid.adapter;

public interface SelectionCallback {
    boolean isSelecteditems();
    void onUnSelectedItems();
    void onOnSelectedItems();
}
