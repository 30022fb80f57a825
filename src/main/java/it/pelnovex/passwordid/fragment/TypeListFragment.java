/*
 * Shows the active password types from the session's DataStore in a RecyclerView and lets the user
 * edit, add and delete them. onCreateView stores rootView and activity before initialize runs,
 * because initialize needs both to open the database, build the adapter and attach the touch
 * listener. A tapped row opens EditFieldsTypeActivity for that type with request code 4. A
 * selected row toggles adapter selection, which shows or hides the delete and clear menu items.
 * The add button opens the same editor or InAppActivity (request code 8). Editor results refresh
 * the list and ask the session manager to reload its other lists.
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
import it.pelnovex.passwordid.AppSession;
import it.pelnovex.passwordid.BaseFragment;
import it.pelnovex.passwordid.FingerprintSessionManager;
import it.pelnovex.passwordid.activity.EditFieldsTypeActivity;
import it.pelnovex.passwordid.activity.InAppActivity;
import it.pelnovex.passwordid.adapter.RecyclerTouchListener;
import it.pelnovex.passwordid.adapter.SelectionCallback;
import it.pelnovex.passwordid.adapter.TypeAdapter;
import it.pelnovex.passwordid.backup.DataStore;
import it.pelnovex.passwordid.entry.PasswordEntry;
import it.pelnovex.passwords.R;

import java.util.List;

public class TypeListFragment extends BaseFragment implements View.OnClickListener, SelectionCallback
{
    /**
     * Result codes compared in onActivityResult: UPDATED matches editor code 1 and CANCEL matches
     * code 2.
     */
    public  static int RETURN_ACTION_UNKNOWN = -1;
    public  static int RETURN_ACTION_UPDATED = 1;
    public  static int RETURN_ACTION_CANCEL = 2;
    /**
     * Set by every constructor call and cleared in onDetach, so getInstance returns the most
     * recently built fragment, or null once it has detached.
     */
    private static TypeListFragment instance = null;
    Activity activity;
    /**
     * Tracks whether the selection menu items are shown. onOnSelectedItems and onUnSelectedItems
     * set it, and isSelecteditems reports it.
     */
    boolean selecteditems = false;
    private View rootView;
    private TypeAdapter adapter;
    private List<PasswordEntry> types;
    private DataStore database;
    /**
     * Stays null until onCreateOptionsMenu runs, so the selection callbacks check it before
     * touching menu items.
     */
    private Menu menu;
    private FingerprintSessionManager contesto = null;

    public TypeListFragment()
    {
        instance = this;
    }

    public static TypeListFragment newInstance()
    {
        TypeListFragment fragment = new TypeListFragment();
        return fragment;
    }

    /**
     * loadLista must run before setAdapter because it is where the adapter is created. The
     * listener callbacks read the adapter and types fields at event time, not when they are
     * registered.
     */
    private void initialize()
    {
        contesto = FingerprintSessionManager.getSessionManager();
        database = contesto.openDatabase();
        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_lista_type);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        loadLista();
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(activity, recyclerView, this, new RecyclerTouchListener.ItemActionListener()
        {

            @Override
            public void onItemClick(int position)
            {
                doEditDetail(position);
            }

            @Override
            public void onItemSelect(int position)
            {
                // Toggle first and then check the count. For example, deselecting the only
                // selected row leaves a count of 0 and hides the menu items.
                adapter.toggleSelection(position);
                if (adapter.getSelectedItemCount() > 0)
                {
                    onOnSelectedItems();
                }
                else
                {
                    onUnSelectedItems();
                }
            }
        }));
    }

    /**
     * Builds a new adapter over a fresh query. initialize is the only place that attaches it to
     * the RecyclerView. Later refreshes go through reloadLista, which reuses the existing adapter.
     */
    public void loadLista()
    {
        types = database.getAllActiveTypes();
        adapter = new TypeAdapter(types, this);
    }

    /**
     * Clears the adapter's list, sets the freshly queried one, then notifies so every row is
     * redrawn.
     */
    public void reloadLista()
    {
        types = database.getAllActiveTypes();
        adapter.setTypes(null);
        adapter.setTypes(types);
        adapter.notifyDataSetChanged();

    }

    public void doEditDetail(int position)
    {
        // position indexes types, the same list the adapter was given, so row and entry match.
        PasswordEntry detail = types.get(position);
        Intent i = new Intent(activity, EditFieldsTypeActivity.class);
        i.putExtra("modeEdit", true);
        i.putExtra("detail", detail.uid);
        // Started on the host activity, so the result is delivered to that activity first. The
        // editor is told to edit and receives the type's uid.
        activity.startActivityForResult(i, 4);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Clears the static reference so getInstance no longer returns a fragment that has
        // detached.
        TypeListFragment.setInstance(null);
    }

    public static TypeListFragment getInstance()
    {
        return instance;
    }

    private static void setInstance(TypeListFragment instance)
    {
        TypeListFragment.instance = instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        onRestoreCreateView(savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_list_type, container, false);
        // The inflater's context is taken as the host activity. initialize, the editor intents and
        // the messages all use it.
        activity = (Activity) inflater.getContext();
        initialize();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.fabButton)
        {
            AppSession session = this.contesto;
            // Each purchase flag lifts the limit on its own. With none set, 11 existing types
            // gives size < 12, so the editor opens. At 12 types InAppActivity opens instead.
            int size = types.size();
            // without an in-app purchase only up to 12 types can be added
            boolean inapp = session.hasBackup || session.hasSync || session.hasYearSubscription || session.hasPremium || size < 12;
            if (inapp)
            {
                Intent i = new Intent(activity, EditFieldsTypeActivity.class);
                i.putExtra("modeEdit", false);
                activity.startActivityForResult(i, 4);
            }
            else
            {
                Intent inappActivity = new Intent(activity, InAppActivity.class);
                activity.startActivityForResult(inappActivity, 8);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.list_type, menu);
        this.menu = menu;
        // When the menu is rebuilt while rows are still selected, the delete and clear items are
        // shown again rather than left at their inflated state.
        if (this.adapter != null && adapter.getSelectedItemCount() > 0)
        {
            onOnSelectedItems();
        }
        updateMenu(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean rv = false;
        final int id = item.getItemId();
        // Returns true for its two items so the event counts as handled. Every other item goes to
        // the superclass.
        if (id == R.id.action_delete_type)
        {
            doDelete();
            rv = true;
        }
        else if (id == R.id.acion_clear_selected)
        {
            // Clears the adapter's selection first, then hides the menu items and resets
            // selecteditems.
            adapter.clearSelection();
            onUnSelectedItems();
            rv = true;
        }
        else
        {
            rv = super.onOptionsItemSelected(item);
        }
        return rv;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Editor result codes: 1 updated, 2 not updated, 3 inserted, 4 not inserted. Any other code,
        // including -1 and a cancel (0), shows nothing.
        if (requestCode == 4)
        {
            // elemento aggiornato
            if (resultCode == RETURN_ACTION_UPDATED)
            {
                UiHelper.showMessage(activity, this.getString(R.string.msg_update_type_ok));
                // The update and insert branches refresh the list the same way reloadLista does.
                // The update branch shows its message before refreshing, the insert branch after.
                types = database.getAllActiveTypes();
                adapter.setTypes(null);
                adapter.setTypes(types);
                adapter.notifyDataSetChanged();
                FingerprintSessionManager.getSessionManager().reloadListsAndUnselect();
            }
            // elemento NON aggiornato
            else if (resultCode == RETURN_ACTION_CANCEL)
            {
                UiHelper.showMessage(activity, this.getString(R.string.msg_update_type_ko));
            }
            // elemento inserito
            else if (resultCode == 3)
            {
                types = database.getAllActiveTypes();
                adapter.setTypes(null);
                adapter.setTypes(types);
                adapter.notifyDataSetChanged();
                FingerprintSessionManager.getSessionManager().reloadListsAndUnselect();
                UiHelper.showMessage(activity, this.getString(R.string.msg_insert_type_ok));
            }
            // elemento NON inserito
            else if (resultCode == 4)
            {
                UiHelper.showMessage(activity, this.getString(R.string.msg_insert_type_ko));
            }
        }
    }

    @Override
    public boolean isSelecteditems()
    {
        return selecteditems;
    }

    @Override
    public void onOnSelectedItems()
    {
        if (menu != null)
        {
            menu.findItem(R.id.action_delete_type).setVisible(true);
            menu.findItem(R.id.acion_clear_selected).setVisible(true);
        }
        selecteditems = true;
    }

    @Override
    public void onUnSelectedItems()
    {
        if (menu != null)
        {
            MenuItem mi = menu.findItem(R.id.action_delete_type);
            if (mi != null)
            {
                mi.setVisible(false);
            }
            mi = menu.findItem(R.id.acion_clear_selected);
            if (mi != null)
            {
                mi.setVisible(false);
            }
        }
        selecteditems = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    private void doDelete()
    {
        // The current selection count is passed as the format argument of the confirmation text.
        String msg = activity.getString(R.string.qmsg_delete_selecteditems, getSelectedItemCount());
        UiHelper.showConfirmDialog(activity, msg, new UiHelper.ButtonCallback()
        {
            @Override
            public boolean onResult(Object obj)
            {
                Integer i = (Integer) obj;

                // The menu is reset and the lists reloaded only on the positive button and a
                // successful delete. If deleteSelectedItems returns false, its selection has still
                // been cleared, while the menu items stay as they were.
                if (i.intValue() == DialogInterface.BUTTON_POSITIVE && deleteSelectedItems())
                {
                    TypeListFragment.this.onUnSelectedItems();
                    FingerprintSessionManager.getSessionManager().reloadListsAndUnselect();
                }
                return true;
            }
        });
    }

    /**
     * Marks each selected type through deleteType and stops at the first failure; entries marked
     * before it stay marked. The selection is cleared whatever the outcome. Returns false with no
     * adapter or an empty selection.
     */
    public boolean deleteSelectedItems()
    {
        boolean result = false;
        if (adapter != null)
        {
            List<Integer> selectedItemPositions = adapter.getSelectedItems();
            for (int i = 0; i < selectedItemPositions.size(); i++)
            {
                // Selected positions index types. The list is not reloaded during the loop, so
                // every position stays valid while deleting.
                PasswordEntry type = this.types.get(selectedItemPositions.get(i));
                result = database.deleteType(type);
                if (result == false)
                {
                    break;
                }
            }
            adapter.clearSelection();
        }
        return result;
    }

    /**
     * Returns 0 before initialize has created the adapter.
     */
    public int getSelectedItemCount()
    {
        if (adapter != null)
        {
            return adapter.getSelectedItemCount();
        }
        else
        {
            return 0;
        }
    }
}
