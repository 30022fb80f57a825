/*
 * Shows the records fetched with getMostViewedRecordsMini and the session's maxMostUsed in a
 * RecyclerView, and offers delete and clear-selection actions in the options menu. onCreateView
 * creates the RecordsRecyclerHelper and attaches it to the list, and onViewCreated then loads the
 * records. The helper calls back through the SelectionCallback methods whenever the selection
 * changes. Those callbacks toggle the two menu items and the selecteditems flag. A static
 * reference to the newest instance is exposed through getInstance and cleared on detach.
 */
package it.pelnovex.passwordid.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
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
import it.pelnovex.passwordid.activity.EditRecordActivity;
import it.pelnovex.passwordid.adapter.SelectionCallback;
import it.pelnovex.passwordid.entry.FieldGroup;
import it.pelnovex.passwordid.helpers.RecordsRecyclerHelper;
import it.pelnovex.passwords.R;

import java.util.List;

/**
 * Fragment listing the most used records that match the session's maxMostUsed. It toggles the
 * delete and clear-selection menu items on selection changes.
 */
public final class RecordsMostUsedFragment extends BaseFragment implements View.OnClickListener,SelectionCallback {


    List<FieldGroup> listaRec = null;
    List<FieldGroup> listaRecfiltered = null;
    Activity activity;
    boolean selecteditems = false;
    /**
     * Assigned by every constructor call and reset in onDetach. getInstance therefore gives the
     * latest constructed fragment, or null after it detaches.
     */
    private static RecordsMostUsedFragment instance = null;

    /**
     * Saved in onCreateOptionsMenu. Until then the selection callbacks change only the flag.
     */
    private Menu menu;
    /**
     * Built in onCreateView. reloadLista and loadLista use it without a null check, while
     * reloadAll and cancellaSelezioni skip their work when it is null.
     */
    RecordsRecyclerHelper detailListHelper;


    public RecordsMostUsedFragment(){
        super();
        instance = this;
    }

    /**
     * Creates a new instance of this fragment.

     * @return fragmentInstance.
     */

    public static RecordsMostUsedFragment newInstance() {
        RecordsMostUsedFragment fragment = new RecordsMostUsedFragment();
        return fragment;
    }
    public static RecordsMostUsedFragment getInstance(){
        return instance;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Clears the helper before replacing its records with a fresh query. loadLista and reloadAll
     * replace the records without clearing first.
     */
    public void reloadLista(){
        listaRec = FingerprintSessionManager.getSessionManager().openDatabase().getMostViewedRecordsMini(FingerprintSessionManager.getSessionManager().maxMostUsed);
        detailListHelper.clear();
        detailListHelper.replaceRecords(listaRec);
    }
    /**
     * Safe to call before the view exists: the query still runs and listaRec is updated, but the
     * helper is skipped.
     */
    public void reloadAll(){
        listaRec = FingerprintSessionManager.getSessionManager().openDatabase().getMostViewedRecordsMini(FingerprintSessionManager.getSessionManager().maxMostUsed);
        if(detailListHelper!=null)
            detailListHelper.replaceRecords(listaRec);
    }
    public void loadLista(){
        listaRec = FingerprintSessionManager.getSessionManager().openDatabase().getMostViewedRecordsMini(FingerprintSessionManager.getSessionManager().maxMostUsed);
        detailListHelper.replaceRecords(listaRec);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, getInstance yields null unless another fragment has been constructed in the
        // meantime.
        instance = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
                // onCreateView has already created and attached the helper, so the first load can
                // fill it here.
                loadLista();
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        onRestoreCreateView(savedInstanceState);

        View myView = inflater.inflate(R.layout.fragment_list_records, container, false);
        activity = (Activity)inflater.getContext();

        // This applies only when the fragment is recreated from saved state. The saved "password"
        // string replaces the session password when that password is the same reference as the ""
        // literal.
        if(savedInstanceState!=null)
            if(FingerprintSessionManager.getSessionManager().password =="")
                FingerprintSessionManager.getSessionManager().password = savedInstanceState.getString("password");

        CardView card1 = myView.findViewById(R.id.toolbar_card1);
        CardView card2 = myView.findViewById(R.id.toolbar_card2);
        card1.setVisibility(View.GONE);
        card2.setVisibility(View.GONE);
        // Passing this fragment as the SelectionCallback routes the helper's selection changes to
        // onOnSelectedItems and onUnSelectedItems.
        detailListHelper = new RecordsRecyclerHelper(activity,this);
        RecyclerView listView = myView.findViewById(R.id.detlist_list);
        detailListHelper.attachTo(listView);
        registerForContextMenu(listView);
        return myView;
    }
    // Asks for confirmation, then deletes the selected records.
    private void doDelete() {
        // The prompt shows the helper's item count. Nothing further happens unless the positive
        // button is chosen and deleteSelectedRecords returns true. Only then are the menu items
        // hidden and the session asked to reload all lists and clear selections.
        UiHelper.showConfirmDialog(activity,
                activity.getString(R.string.qmsg_delete_selecteditems, detailListHelper.getItemCount()),
                new UiHelper.ButtonCallback() {
                    @Override
                    public boolean onResult(Object result) {
                        if((Integer) result == Dialog.BUTTON_POSITIVE){
                            if (detailListHelper.deleteSelectedRecords()) {
                                onUnSelectedItems();
                                FingerprintSessionManager.getSessionManager().reloadAllAndClearSelections();
                            }
                        }
                        return true;
                    }
        });
    }

    public void cancellaSelezioni() {
        // Does nothing when called before onCreateView has created the helper.
        if(detailListHelper!=null) {
            detailListHelper.clearSelection();
            onUnSelectedItems();
        }
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.list_recordsmostviewed, menu);
    this.menu = menu;
    // If the list is non-empty when the menu is created, the selection items are shown. This step
    // comes before updateMenu is applied.
    if(detailListHelper!=null && detailListHelper.getItemCount() >0)
        onOnSelectedItems();
    updateMenu(menu);

    super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    boolean handled = true;
        // The two selection actions return true. Every other item id is delegated to the
        // superclass, whose result is returned unchanged.
        if (id == R.id.action_delete_record) {
            doDelete();
        } else if (id == R.id.acion_clear_selected) {
            cancellaSelezioni();
        } else  handled = super.onOptionsItemSelected(item);
    return handled;
    }

    @Override
    public void onClick(View v) {
    int viewId = v.getId();
        if (viewId == R.id.fabButton) {

            // Starts the record editor in create mode with request code 22 through the host
            // activity, so the activity receives the result.
            Intent myIntent = new Intent(activity, EditRecordActivity.class);
            myIntent.putExtra("modeCreate", true);
            activity.startActivityForResult(myIntent, 22);

            }
    }
    @Override
    public void onOnSelectedItems() {
        // While no menu has been created, only selecteditems changes.
        if(menu!=null) {
            menu.findItem(R.id.action_delete_record).setVisible(true);
            menu.findItem(R.id.acion_clear_selected).setVisible(true);
        }
        selecteditems = true;
    }

    @Override
    public void onUnSelectedItems() {
    if(menu!=null) {
        // Each item is fetched by id and hidden only when found, so a menu lacking either item is
        // left untouched.
        MenuItem deleteItem = menu.findItem(R.id.action_delete_record);
        if(deleteItem!=null)
         deleteItem.setVisible(false);
        MenuItem clearItem =  menu.findItem(R.id.acion_clear_selected);
        if(clearItem!=null)
            clearItem.setVisible(false);
        }
        selecteditems = false;
    }

    @Override
    public boolean isSelecteditems() {
        return selecteditems;
    }
}
