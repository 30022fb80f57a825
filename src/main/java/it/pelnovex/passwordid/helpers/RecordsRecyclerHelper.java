/*
 * Binds a list of FieldGroup records to a RecyclerView through a RecordAdapter. attachTo creates
 * the adapter, so it must run before replaceRecords, loadRecords, setRecords or clear, which
 * dereference it directly. Tapping a row opens ViewRecordActivity for that record's key with
 * request code 33. Selection changes are forwarded to the SelectionCallback. loadRecords and
 * setRecords sort the caller's list and hand it to the adapter. deleteSelectedRecords deletes the
 * selected records through the session's database.
 */
package it.pelnovex.passwordid.helpers;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import it.pelnovex.common.logger.LogFacade;
import it.pelnovex.passwordid.FingerprintSessionManager;
import it.pelnovex.passwordid.activity.ViewRecordActivity;
import it.pelnovex.passwordid.adapter.RecordAdapter;
import it.pelnovex.passwordid.adapter.RecyclerTouchListener;
import it.pelnovex.passwordid.adapter.SelectionCallback;
import it.pelnovex.passwordid.entry.FieldGroup;
import it.pelnovex.passwordid.entry.FullRecord;
import it.pelnovex.passwordid.fragment.RecordListFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class RecordsRecyclerHelper
{
    Activity activity;
    public RecordAdapter adapter;
    /**
     * Replaced by reference in replaceRecords and setRecords, so it is the caller's own list
     * object. Adapter positions index it when rows are tapped or deleted.
     */
    public List<FieldGroup> records = new ArrayList<>();
    private  DateFormat dateFormat = new SimpleDateFormat("E", Locale.getDefault());
    private  boolean    useDefaultAdapter;
    SelectionCallback listener;
    /**
     * Any message sent to this handler triggers notifyDataSetChanged on the looper of the thread
     * that built the helper. This lets another thread request a redraw without touching the
     * adapter itself.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            adapter.notifyDataSetChanged();
        }
    };
    public RecordsRecyclerHelper(Activity activity, SelectionCallback listener)
    {
        this.activity = activity;
        this.useDefaultAdapter = true;
        this.listener = listener;
    }

    public void attachTo(RecyclerView recyclerView)
    {
        recyclerView.setLayoutManager(new LinearLayoutManager(this.activity));
        if (useDefaultAdapter) {
            adapter = new RecordAdapter(records, this.activity);
        }
        else {
            adapter = new RecordAdapter(records, this.activity);
        }
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this.activity, recyclerView, listener, new RecyclerTouchListener.ItemActionListener() {
            public void onItemClick(int position) {
                // position indexes records, the same list the adapter holds. The record's key is
                // passed to the viewer, which is told not to create a new record.
                FieldGroup group = RecordsRecyclerHelper.this.records.get(position);
                Intent i = new Intent(activity, ViewRecordActivity.class);
                i.putExtra("modeCreate", false);
                i.putExtra("detail", group.getKey());
                activity.startActivityForResult(i, 33);
            }

            public void onItemSelect(int position) {
                // Toggles first, then reports "some selected" or "none selected" from the new
                // count. A null listener skips the report.
                adapter.toggleSelection(position);
                if (RecordsRecyclerHelper.this.adapter.getSelectedItemCount() > 0) {
                    if (RecordsRecyclerHelper.this.listener != null) {
                        RecordsRecyclerHelper.this.listener.onOnSelectedItems();
                    }
                } else if (RecordsRecyclerHelper.this.listener != null) {
                    RecordsRecyclerHelper.this.listener.onUnSelectedItems();
                }
            }
        }));
    }

    /**
     * Sorts the caller's list in place by first.value, ignoring case. A null first or name throws
     * NullPointerException.
     */
    public void loadRecords(List<FieldGroup> list)
    {
        Collections.sort(list, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                FieldGroup left = (FieldGroup)o1;
                FieldGroup right = (FieldGroup)o2;
                return left.first.value.compareToIgnoreCase(right.first.value);
            }
        });
        // After the swap, the record list fragment is asked to reset its combo listeners if one
        // exists. Otherwise the case is only logged.
        replaceRecords(list);
        RecordListFragment recordListFragment = RecordListFragment.getInstance();
        if (recordListFragment != null) {
            recordListFragment.settaListenerCombo();
        }
        else {
            LogFacade.info("RecordsRecyclerHelper::loadDataNoThread errore istanza RecordsFragment null");
        }
    }

    /**
     * Unlike setRecords, this neither sorts nor clears the selection. The adapter is given null
     * and then the list before the view is notified.
     */
    public void replaceRecords(List<FieldGroup> list) {
        this.records = list;
        this.adapter.setItem(null);
        this.adapter.setItem(list);
        this.adapter.notifyDataSetChanged();
    }

    public boolean deleteSelectedRecords() {
        boolean rv = false;
        if (this.adapter != null) {
            List<Integer> selectedItemPositions = this.adapter.getSelectedItems();
            for (int i = 0; i < selectedItemPositions.size(); i++) {
                FieldGroup group = this.records.get(selectedItemPositions.get(i));
                // Each selected record is looked up by key and then deleted. The loop stops at the
                // first failed delete, and earlier deletions stay in place. The selection is
                // cleared in every case, and an empty selection returns false.
                FullRecord record = FingerprintSessionManager.getSessionManager().openDatabase().findRecord(group.getKey());
                rv = FingerprintSessionManager.getSessionManager().openDatabase().deleteRecord(record);
                if (!rv) {
                    break;
                }
            }
            clearSelection();
        }
        return rv;
    }

    public void clear() {
        // Empties the adapter and its selection but leaves the records field holding the previous
        // list.
        this.adapter.setItem(null);
        this.adapter.clearSelection();
        this.adapter.notifyDataSetChanged();
    }

    public void clearSelection() {
        if (this.adapter != null) {
            this.adapter.clearSelection();
        }
    }

    public int getItemCount() {
        // Returns the number of selected rows, not the number of records, and 0 before attachTo.
        return this.adapter != null ? this.adapter.getSelectedItemCount() : 0;
    }

    public void setRecords(List<FieldGroup> list) {
        Collections.sort(list, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                FieldGroup left = (FieldGroup)o1;
                FieldGroup right = (FieldGroup)o2;
                return left.first.value.compareToIgnoreCase(right.first.value);
            }
        });
        this.records = list;
        // Unlike loadRecords, this also clears the selection and does not notify
        // RecordListFragment.
        this.adapter.setItem(null);
        this.adapter.clearSelection();
        this.adapter.setItem(list);
        this.adapter.notifyDataSetChanged();
    }
}
