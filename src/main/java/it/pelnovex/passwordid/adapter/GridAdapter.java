/*
 * ArrayAdapter for a grid whose cells show a label and a bitmap from grid_item_layout. A row view
 * and its holder are built only when no view can be recycled. Every element must be a
 * LabeledBitmap, whatever T is.
 */
package it.pelnovex.passwordid.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.pelnovex.passwordid.backup.LabeledBitmap;
import it.pelnovex.passwords.R;

import java.util.ArrayList;

/**
 * Adapter per una griglia di elementi: icona + titolo.
 */
public final class GridAdapter<T> extends ArrayAdapter<T> {
    /**
     * The constructor overwrites this initial list.
     */
    private ArrayList<T> items = new ArrayList<>();
    private Context context;
    private int layoutRes;

    public GridAdapter(Context context, ArrayList<T> items) {
        super(context, R.layout.grid_item_layout, items);
        layoutRes = R.layout.grid_item_layout;

        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        final GridViewHolder holder;
        if (row == null) {
            // The context must be an Activity, otherwise this cast throws.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutRes, parent, false);

            holder = new GridViewHolder();

            holder.title = row.findViewById(R.id.text);
            holder.icon = row.findViewById(R.id.image);

            // Storing the holder in the tag lets recycled rows skip findViewById.
            row.setTag(holder);
        } else {
            holder = (GridViewHolder) row.getTag();
        }

        // The cast throws if an element is not a LabeledBitmap, even though T is generic.
        LabeledBitmap item = (LabeledBitmap) items.get(position);
        holder.title.setText(item.label);
        holder.icon.setImageBitmap(item.bitmap);
        return row;
    }

    static final class GridViewHolder {
        TextView title;
        ImageView icon;
    }
}
