package it.pelnovex.passwordid.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.pelnovex.passwordid.activity.ViewRecordActivity;
import it.pelnovex.passwordid.adapter.holder.ViewRecordHolder;
import it.pelnovex.passwordid.backup.EntryOptions;
import it.pelnovex.passwords.R;

import java.util.List;
import java.util.Locale;

/**
 * Adapter per visualizzare i campi di un record in modalità READ
 */
public final class ViewRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<EntryOptions> fields;
    private View.OnClickListener clickListener;
    private ViewRecordActivity activity;

    public ViewRecordAdapter(List<EntryOptions> fields, ViewRecordActivity activity) {
        // The activity is both the click listener for every row and the owner passed to the
        // holders.
        this.clickListener = activity;
        this.fields = fields;
        this.activity = activity;
    }

    /**
     * Gets the number of items in the adapter.
     *
     * @return number of items
     */
    @Override
    public final int getItemCount() {
        return fields == null ? 0 : fields.size();
    }

    /**
     * Update the contents of an {@link RecyclerView.ViewHolder viewHolder}.
     *
     * @param viewHolder The {@link RecyclerView.ViewHolder viewHolder} to be updated
     * @param position   the location within the adapter.
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final ViewRecordHolder holder = (ViewRecordHolder) viewHolder;
        final EntryOptions entryOptions = fields.get(position);
        // Entries with enabled set are hidden. GONE also removes their space in the list.
        if (entryOptions.enabled) {
            holder.itemView.setVisibility(View.GONE);
        } else {
            // Visibility is set on both branches because recycled rows keep their last state.
            holder.itemView.setVisibility(View.VISIBLE);
            final boolean masked = entryOptions.checked;
            holder.masked = masked;
            if (holder.masked) {
                // Masked values use a password input type, so the characters are hidden. The mask
                // button shows only for these rows.
                holder.valueView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                holder.maskButton.setVisibility(View.VISIBLE);
            } else {
                holder.valueView.setInputType(InputType.TYPE_CLASS_TEXT);
                holder.maskButton.setVisibility(View.GONE);
            }
            String name = entryOptions.title;
            holder.nameView.setText(name);
            CharSequence value = entryOptions.hint;
            holder.valueView.setText(value);
            // The login button needs more than 10 characters and a case-insensitive "http" or
            // "www" prefix. An 11-character value starting "HTTP" qualifies; a 9-character one
            // starting "www" does not.
            if ((value != null) && (value.length()>10) && (value.toString().toLowerCase(Locale.getDefault()).startsWith("http") || value.toString().toLowerCase(Locale.getDefault()).startsWith("www") )) {
                holder.loginButton.setVisibility(View.VISIBLE);
            }
            else {
                holder.loginButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Create a new RecyclerView.ViewHolder and initializes some private fields to be used by RecyclerView.
     *
     * @param parent    The ViewGroup into which the new View will be added
     * @param viewType  The view type of the new View
     * @return A new ViewHolder that holds a view for a card item in viewgroup
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_item_row_view_record, parent, false);
        itemView.setOnClickListener(clickListener);
        return ViewRecordHolder.create(itemView, activity);
    }
}
