/*
 * RecyclerView adapter for FieldGroup records. Each card shows field 0 as its title. Fields 1 and
 * 2 appear as asterisks when their mask flag is set. The card also shows an icon from IconIds and
 * turns red when its position is selected. toggleSelection, getSelectedItems and clearSelection
 * manage a SparseBooleanArray keyed by position, and the view holders style their text with the
 * enclosing activity's theme and asset fonts.
 */
package it.pelnovex.passwordid.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.pelnovex.passwordid.backup.IconIds;
import it.pelnovex.passwordid.entry.FieldGroup;
import it.pelnovex.passwordid.utils.BitFlags;
import it.pelnovex.passwords.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter della lista dei record.
 */
public final class RecordAdapter extends RecyclerView.Adapter {

    /**
     * Holds only selected positions mapped to true, because deselection deletes the key.
     */
    public SparseBooleanArray  selectedItems;
    /**
     * Public, and replaced through setItem, which does not notify the view.
     */
    public List<FieldGroup> items;
    private View.OnClickListener clickListener;
    /**
     * Used by the holders to reach the theme and the font assets.
     */
    private Activity activity;

    /**
     * ViewHolder di un record: icona e tre righe di testo.
     */
    public final class RecordViewHolder  extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public TextView titleView;
        public TextView subtitleView;
        public TextView detailView;


        public RecordViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.detlist_item_1);
            subtitleView = itemView.findViewById(R.id.detlist_item_2);
            detailView = itemView.findViewById(R.id.detlist_item_3);
            iconView = itemView.findViewById(R.id.detlist_icon_id);


            // getColor with a Theme argument exists from API 23. Older versions use the
            // one-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                titleView.setTextColor(itemView.getResources().getColor(R.color.expense_fg, activity.getTheme()));
            } else {
                titleView.setTextColor(itemView.getResources().getColor(R.color.expense_fg));
            }
            // Fonts load from assets once per holder created, not on each bind.
            Typeface regularFont = Typeface.createFromAsset(activity.getAssets(),
                    "OpenSans-Regular.ttf");
            titleView.setTypeface(regularFont);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                subtitleView.setTextColor(itemView.getResources().getColor(R.color.other_fg, activity.getTheme()));
            } else {
                subtitleView.setTextColor(itemView.getResources().getColor(R.color.other_fg));
            }
            Typeface lightFont = Typeface.createFromAsset(activity.getAssets(),
                    "OpenSans-Light.ttf");
            subtitleView.setTypeface(lightFont);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                detailView.setTextColor(itemView.getResources().getColor(R.color.asset_fg, activity.getTheme()));
            } else {
                detailView.setTextColor(itemView.getResources().getColor(R.color.asset_fg));
            }

        }
    }

    public RecordAdapter(List<FieldGroup> items, Activity activity){
        this.activity=activity;
        this.items = items;
        // Rows created by onCreateViewHolder therefore get this null listener.
        clickListener=null;
        selectedItems=new SparseBooleanArray();
    }

    public final void clearSelection() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public final void setItem(List<FieldGroup> items) {
        // No notify call happens here. The caller must refresh the view after swapping the list.
        this.items = items;
    }

    /**
     * For example, position 4 not yet selected becomes true, and a second call deletes it. Only
     * that one row is rebound.
     */
    public final void toggleSelection(int position) {
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        notifyItemChanged(position);
    }

    public final int getSelectedItemCount() {
        // Equals the number of selected rows, because no false entries are stored.
        return selectedItems.size();
    }

    /**
     * Posizioni selezionate, in ordine crescente.
     */
    public final List<Integer> getSelectedItems() {
        // keyAt follows the array's sorted key order, which is why the positions come out
        // ascending.
        List<Integer> positions = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            positions.add(selectedItems.keyAt(i));
        }
        return positions;
    }

    /**
     * Gets the number of items.
     *
     * @return number of items
     */
    @Override
    public final int getItemCount() {
        return items.size();
    }

    /**
     * Update the contents of an {@link RecyclerView.ViewHolder viewHolder}.
     *
     * @param viewHolder The {@link RecyclerView.ViewHolder viewHolder} to be updated
     * @param position   the location within the adapter.
     */
    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        final RecordViewHolder holder = (RecordViewHolder) viewHolder;

        final FieldGroup fieldGroup = items.get(position );
        // The title is never masked.
        String title = fieldGroup.getField(0).value;
        holder.titleView.setText(title);

        String subtitle;

        // When flag 2 is set in the mask, the subtitle is hidden.
        boolean subtitleFlag = BitFlags.hasFlag(fieldGroup.mask, 2);
        if (subtitleFlag){
            // A fixed run of 16 asterisks, so the length of the real value stays hidden.
            subtitle = "****************";
        }
        else {
            subtitle = fieldGroup.getField(1).value;
        }
        holder.subtitleView.setText(subtitle);

        String detail;
        // Flag 3 controls the detail line in the same way that flag 2 controls the subtitle.
        boolean detailFlag = BitFlags.hasFlag(fieldGroup.mask, 3);
        if (detailFlag){
            detail = "****************";
        }
        else {
            detail = fieldGroup.getField(2).value;
        }

        holder.detailView.setText(detail);

        holder.iconView.setImageResource(IconIds.getIconResourceId(fieldGroup.iconId));

        CardView cardView = ((CardView)holder.itemView);
        // The root of row_record must be a CardView.
        cardView.setCardBackgroundColor((selectedItems.get(position, false))?Color.RED:Color.WHITE);
    }

    /**
     * Create a new RecyclerView.ViewHolder and initializes some private fields to be used by RecyclerView.
     *
     * @param parent   The ViewGroup into which the new View will be added
     * @param viewType The view type of the new View
     * @return A new ViewHolder that holds a view for a card item in viewgroup
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.row_record, parent, false);
        itemView.setOnClickListener(clickListener);
        return new RecordViewHolder(itemView);
    }

}
