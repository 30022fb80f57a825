package it.pelnovex.passwordid.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.pelnovex.passwordid.adapter.holder.EditRecordHolder;
import it.pelnovex.passwordid.activity.EditRecordActivity;
import it.pelnovex.passwordid.backup.EntryOptions;
import it.pelnovex.passwords.R;

import java.util.List;

/**
 * Adapter per visualizzare i campi di un record in modalità EDIT
 */
public final class EditRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * May be null; the adapter then shows zero rows.
     */
    private List<EntryOptions> items;
    private EditRecordActivity activity;

    public EditRecordAdapter(List<EntryOptions> items, EditRecordActivity activity) {
        this.items = items;
        this.activity = activity;
    }

    /**
     * Gets the number of items in the adapter.
     *
     * @return number of items
     */
    @Override
    public final int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Update the contents of an {@link RecyclerView.ViewHolder viewHolder}.
     *
     * @param viewHolder The {@link RecyclerView.ViewHolder viewHolder} to be updated
     * @param position   the location within the adapter.
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final EditRecordHolder holder = (EditRecordHolder) viewHolder;

        final EntryOptions entryOptions = items.get(position);
        // The holder keeps the entry currently bound. It changes whenever the view is recycled for
        // another position.
        holder.options = entryOptions;
        // checked drives the mask switch.
        final boolean masked = entryOptions.checked;
        holder.maskSwitch.setChecked(masked);
        String name = entryOptions.title;
        holder.nameView.setText(name);
        // The hint text is what is shown as the editable value.
        String value = entryOptions.hint;
        holder.valueView.setText(value);
    }

    /**
     * Create a new RecyclerView.ViewHolder and initializes some private fields to be used by RecyclerView.
     *
     * @param viewGroup The ViewGroup into which the new View will be added
     * @param viewType  The view type of the new View
     * @return A new ViewHolder that holds a view for a card item in viewgroup
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).
                inflate(R.layout.recycler_item_row_edit_record, viewGroup, false);

        // The holder needs the activity, not just the view.
        return EditRecordHolder.create(itemView, activity);
    }
}
