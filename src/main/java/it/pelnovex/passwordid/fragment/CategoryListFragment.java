/*
 * Shows the active categories in a list where a tap opens the editor and a long-press style
 * selection drives a delete menu. initialize() fetches the session manager and database, builds
 * the adapter through loadLista() and wires a touch listener whose select callback toggles
 * positions in adapter.selectedItems. onOnSelectedItems()/onUnSelectedItems() keep the delete and
 * clear menu items and the selecteditems flag in step with that selection. The list field
 * categorie and adapter.categories must point to the same list, because positions from the adapter
 * index straight into categorie when editing or deleting.
 */
package it.pelnovex.passwordid.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import it.pelnovex.common.gui.UiHelper;
import it.pelnovex.passwordid.BaseFragment;
import it.pelnovex.passwordid.FingerprintSessionManager;
import it.pelnovex.passwordid.activity.EditCategoryActivity;
import it.pelnovex.passwordid.activity.InAppActivity;
import it.pelnovex.passwordid.adapter.CategoryAdapter;
import it.pelnovex.passwordid.adapter.RecyclerTouchListener;
import it.pelnovex.passwordid.adapter.SelectionCallback;
import it.pelnovex.passwordid.backup.DataStore;
import it.pelnovex.passwordid.entry.PasswordRecord;
import it.pelnovex.passwords.R;

import java.util.ArrayList;
import java.util.List;

public class CategoryListFragment extends BaseFragment implements View.OnClickListener, SelectionCallback {

    public static int RETURN_ACTION_UNKNOWN = -1;
    public static int RETURN_ACTION_UPDATED = 1;
    public static int RETURN_ACTION_CANCEL = 2;
    /**
     * Set by the constructor and cleared in onDetach, so getInstance() returns null once the
     * fragment is detached and, after several constructions, always the most recent one.
     */
    private static CategoryListFragment instance = null;
    private Menu menu;
    private Activity activity;
    private View rootView;
    private CategoryAdapter adapter;
    /**
     * Mirrors whether the adapter selection is non-empty; it is only updated through
     * onOnSelectedItems() and onUnSelectedItems(), and isSelecteditems() reports it.
     */
    boolean selecteditems = false;

    private FingerprintSessionManager contesto = null;
    private List<PasswordRecord> categorie;
    private DataStore database;

    public CategoryListFragment() {
        instance = this;
    }

    public static CategoryListFragment getInstance() {
        return instance;
    }

    public static CategoryListFragment newInstance() {
        return new CategoryListFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        onRestoreCreateView(savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_list_category, container, false);
        // The inflater's context is assumed to be an Activity; it is used later to start the
        // editor and purchase screens.
        activity = (Activity) inflater.getContext();

        initialize();

        return rootView;
    }

    private void initialize() {
        contesto = FingerprintSessionManager.getSessionManager();
        database = contesto.openDatabase();

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.lista_category);
        recyclerView.setHasFixedSize(false);
        // use a linear layout manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(mLayoutManager);

        // Must run before setAdapter below, because loadLista() is what creates the adapter.
        loadLista();

        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(activity, recyclerView, this, new RecyclerTouchListener.ItemActionListener() {
            @Override
            public void onItemClick(int position) {
                doEditDetail(position);
            }

            @Override
            public void onItemSelect(int position) {
                // toggle the selection state of the touched row
                if (adapter.selectedItems.get(position, false)) {
                    adapter.selectedItems.delete(position);
                } else {
                    adapter.selectedItems.put(position, true);
                }
                adapter.notifyItemChanged(position);
                // After each toggle the menu is refreshed from the remaining count, so removing
                // the last selected row hides the delete and clear actions again.
                if (adapter.selectedItems.size() > 0)
                    onOnSelectedItems();
                else
                    onUnSelectedItems();
            }
        }));

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        instance = null;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fabButton) {
            // Example: with none of the four flags set, 11 categories opens the editor for a new
            // one, while 12 or more opens InAppActivity instead.
            int size = categorie.size();
            // without any unlock only fewer than 12 categories can be added
            if (contesto.hasBackup || contesto.hasPremium || contesto.hasYearSubscription
                    || contesto.hasSync || size < 12) {
                Intent intent = new Intent(activity, EditCategoryActivity.class);
                intent.putExtra("modeEdit", false);
                activity.startActivityForResult(intent, 5);
            } else {
                Intent intent = new Intent(activity, InAppActivity.class);
                activity.startActivityForResult(intent, 8);
            }


        }
    }

    /**
     * position comes from the RecyclerView and indexes categorie directly; only the record's uid
     * is passed, with modeEdit true so the editor loads that record.
     */
    public void doEditDetail(int position) {
        PasswordRecord detail = categorie.get(position);
        Intent intent = new Intent(activity, EditCategoryActivity.class);
        intent.putExtra("modeEdit", true);
        intent.putExtra("detail", detail.uid);
        activity.startActivityForResult(intent, 5);
    }

    private void doDelete() {
        UiHelper.showConfirmDialog(activity, activity.getString(R.string.qmsg_delete_selecteditems, getSelectedItemCount()),
                new UiHelper.ButtonCallback() {
                    @Override
                    public boolean onResult(Object object) {
                        int buttonID = (int) object;
                        // Only the positive button deletes; the menu is hidden and every list
                        // reloaded only when deleteSelectedItems() reports success.
                        if (buttonID == DialogInterface.BUTTON_POSITIVE) {
                            if (deleteSelectedItems()) {
                                onUnSelectedItems();
                                // aggiorno tutte le liste
                                FingerprintSessionManager.getSessionManager().reloadAllLists();
                            }
                        }
                        return true;
                    }
                }
        );

    }

    /**
     * Returns the result of the last delete attempted, so an empty selection or a null adapter
     * yields false. Example: positions 0 and 2 selected, deleting 0 succeeds and 2 fails, so the
     * loop stops and false is returned. The selection is cleared whether or not every delete
     * succeeded.
     */
    public boolean deleteSelectedItems() {
        boolean retValue = false;
        if (adapter != null) {
            // The selected positions are copied out before deleting, so the loop works on a fixed
            // snapshot of keys rather than the live selection.
            List<Integer> selectedPositions = new ArrayList<>(adapter.selectedItems.size());
            for (int i = 0; i < adapter.selectedItems.size(); i++) {
                selectedPositions.add(adapter.selectedItems.keyAt(i));
            }
            for (int i = 0; i < selectedPositions.size(); i++) {
                PasswordRecord category = categorie.get(selectedPositions.get(i));
                retValue = database.deleteCategory(category);
                if (!retValue) {
                    break;
                }
            }
            adapter.clearSelection();
        }
        return retValue;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.list_category, menu);
        this.menu = menu;

        // When the menu is rebuilt while rows are still selected, the delete and clear items are
        // shown again; menu is assigned first so onOnSelectedItems() can find them.
        if (adapter != null)
            if (adapter.selectedItems.size() > 0)
                onOnSelectedItems();
        updateMenu(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onOnSelectedItems() {
        // menu may still be null if selection happens before the options menu is created; only the
        // flag is updated in that case.
        if (menu != null) {
            menu.findItem(R.id.action_delete_category).setVisible(true);
            menu.findItem(R.id.acion_clear_selected).setVisible(true);
        }
        this.selecteditems = true;
    }

    @Override
    public void onUnSelectedItems() {
        if (menu != null) {
            menu.findItem(R.id.action_delete_category).setVisible(false);
            menu.findItem(R.id.acion_clear_selected).setVisible(false);
        }
        this.selecteditems = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_delete_category:
                doDelete();
                return true;
            case R.id.acion_clear_selected:
                // Clears the adapter's selection and then hides the selection actions so menu and
                // flag agree.
                adapter.clearSelection();
                onUnSelectedItems();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean isSelecteditems() {
        return selecteditems;
    }

    public int getSelectedItemCount() {
        // Zero when no adapter exists yet, which keeps the delete confirmation text valid before
        // initialize().
        return adapter != null ? adapter.selectedItems.size() : 0;
    }

    /**
     * Replaces both the list and the adapter with new objects; reloadLista() instead keeps the
     * existing adapter and swaps only its list.
     */
    public void loadLista() {
        categorie = FingerprintSessionManager.getSessionManager().openDatabase().getAllActiveCategories();
        adapter = new CategoryAdapter(categorie, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result codes 1 and 3 both re-query the database, swap the adapter's list and ask the
        // session manager to reload all lists; codes 2 and 4 only show a message.
        if (requestCode == 5) {
            if (resultCode == 1) {
                UiHelper.showMessage(activity, "Categoria aggiornata correttamente");
                categorie = database.getAllActiveCategories();
                adapter.categories = null;
                adapter.categories = categorie;
                adapter.notifyDataSetChanged();
                // aggiorno tutte le liste
                FingerprintSessionManager.getSessionManager().reloadAllLists();
            } else if (requestCode == 5 && resultCode == 2) {
                UiHelper.showMessage(activity, "Errore aggiornamento");
            }
            if (requestCode == 5 && resultCode == 3) {
                UiHelper.showMessage(activity, "Categoria inserita correttamente");
                categorie = database.getAllActiveCategories();
                adapter.categories = null;
                adapter.categories = categorie;
                adapter.notifyDataSetChanged();
                // aggiorno tutte le liste
                FingerprintSessionManager.getSessionManager().reloadAllLists();
            } else if (requestCode == 5 && resultCode == 4) {
                UiHelper.showMessage(activity, "Errore inserimento");
            }
        }
    }

    /**
     * Requires an adapter to exist, so it can only be called after initialize() has run
     * loadLista().
     */
    public void reloadLista() {
        categorie = FingerprintSessionManager.getSessionManager().openDatabase().getAllActiveCategories();
        adapter.categories = null;
        adapter.categories = categorie;
        adapter.notifyDataSetChanged();
    }
}
