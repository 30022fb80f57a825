/*
 * RecyclerView adapter that shows each PasswordRecord's name on a card inflated from row_category.
 * Positions marked in selectedItems paint their card red and all others white. clearSelection
 * empties the marks and redraws every row.
 */
package it.pelnovex.passwordid.adapter;

import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.pelnovex.passwordid.entry.PasswordRecord;
import it.pelnovex.passwords.R;

import java.util.List;

/**
 * Adapter di una grid di card o lista
 * di categorie.
 */
public final class CategoryAdapter extends RecyclerView.Adapter{
    /**
     * Attached to every row view when it is created.
     */
    private View.OnClickListener clickListener;
    /**
     * Public and replaceable. Changing it does not notify the view.
     */
    public List<PasswordRecord> categories;
    /**
     * Keyed by adapter position. Lookups default to false.
     */
    public SparseBooleanArray selectedItems;

    public CategoryAdapter(List<PasswordRecord> categories, View.OnClickListener clickListener){
        this.categories=categories;
        this.clickListener =clickListener;
        selectedItems=new SparseBooleanArray();
    }

    /**
     * ViewHolder di una categoria: contiene il nome.
     */
    public final static class CategoryViewHolder  extends RecyclerView.ViewHolder {
        public TextView nameView;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.textViewName);
        }
    }

    public final void clearSelection() {
        selectedItems.clear();
        // Rebinds every row, because any card may still be red.
        notifyDataSetChanged();
    }
    @Override
    public final int getItemCount(){
        return categories.size();
    }
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // This cast works because onCreateViewHolder only ever creates CategoryViewHolder.
        final CategoryViewHolder categoryHolder = (CategoryViewHolder) holder;
        final PasswordRecord category = categories.get(position);
        categoryHolder.nameView.setText(category.name.value);

        // The root of row_category must be a CardView, or this cast throws.
        CardView cardView = ((CardView)categoryHolder.itemView);
        // For example, if position 3 is marked true, card 3 turns red.
        cardView.setCardBackgroundColor((selectedItems.get(position, false))?Color.RED:Color.WHITE);
    }
@Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_category, parent, false);
        itemView.setOnClickListener (clickListener);
        return new CategoryViewHolder(itemView);
    }

}
