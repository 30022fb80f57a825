/*
 * RecyclerView adapter for PasswordEntry types. Each card from row_type shows the entry name and
 * an icon that IconIds resolves from iconId. Selected positions, kept in a SparseBooleanArray and
 * changed by toggleSelection, paint the card red and the rest white. getSelectedItems returns the
 * positions in ascending key order, and clearSelection empties the marks and rebinds every row.
 */
package it.pelnovex.passwordid.adapter;

import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.pelnovex.passwordid.backup.IconIds;
import it.pelnovex.passwordid.entry.PasswordEntry;
import it.pelnovex.passwords.R;

import java.util.ArrayList;
import java.util.List;

public final class TypeAdapter extends RecyclerView.Adapter{
    /**
     * Set on every row view when it is created.
     */
    private View.OnClickListener clickListener;
    /**
     * Public and replaceable through setTypes, which does not notify the view.
     */
    public List<PasswordEntry> types;
    /**
     * Only true entries are stored, because deselection deletes the key.
     */
    public SparseBooleanArray selectedItems;

    /**
     * ViewHolder di un tipo: nome e icona.
     */
    public final static class TypeViewHolder  extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public TextView nameView;

        public TypeViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.textViewName);
            iconView = itemView.findViewById(R.id.icona);
        }
    }

    public TypeAdapter(List<PasswordEntry> types, View.OnClickListener clickListener){
        this.types=types;
        this.clickListener =clickListener;
        selectedItems=new SparseBooleanArray();
    }

    public final void clearSelection() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public final void setTypes(List<PasswordEntry> types) {
        // The caller must call a notify method afterwards, or rows keep their old bindings.
        this.types = types;
    }

    /**
     * For example, toggling position 2 twice first adds it and then removes it. Each call rebinds
     * only row 2.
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
        return selectedItems.size();
    }

    /**
     * Posizioni selezionate, in ordine crescente.
     */
    public final List<Integer> getSelectedItems() {
        // SparseBooleanArray keeps its keys sorted, so keyAt(i) goes from the lowest position
        // upward.
        List<Integer> positions = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            positions.add(selectedItems.keyAt(i));
        }
        return positions;
    }
    @Override
    public final int getItemCount(){
        return types.size();
    }
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final TypeViewHolder typeHolder = (TypeViewHolder) holder;
        final PasswordEntry type = types.get(position);

        typeHolder.nameView.setText(type.name.value);

        // Maps the stored iconId to a drawable resource before setting it.
        typeHolder.iconView.setImageResource(IconIds.getIconResourceId(type.iconId) );

        CardView cardView = ((CardView)typeHolder.itemView);
        // The root of row_type must be a CardView for this cast.
        cardView.setCardBackgroundColor((selectedItems.get(position, false))?Color.RED:Color.WHITE);

    }
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type, parent, false);
        itemView.setOnClickListener (clickListener);
        return new TypeViewHolder(itemView);
    }

}
