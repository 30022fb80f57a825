/*
 * Spinner adapter whose items are Strings, each shown in a spitem_type row with the icon hidden.
 * Both view methods inflate a new row on every call and ignore convertView. getDropDownView also
 * calls openDatabase on the session manager each time it builds a row.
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

import it.pelnovex.passwordid.FingerprintSessionManager;
import it.pelnovex.passwords.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter che definisce le voci della comboBox selezione del formato: categoria, tipo ...
 */
public final class TypeSpinnerAdapter extends ArrayAdapter {

    /**
     * Must hold Strings, because both view methods cast each element.
     */
    private List items;
    private LayoutInflater inflater;


    public TypeSpinnerAdapter(Activity activityContext, ArrayList data){
        super(activityContext, android.R.layout.simple_spinner_item, data);
        this.items=data;
        // The inflater comes from the system service of the activity that was passed in.
        inflater=(LayoutInflater)activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE );
    }

    /**
     * Creo la riga del menù
     */
    @Override
    public final View getDropDownView(int position, View convertView,ViewGroup parent) {
                // Inflates a new row on every call and ignores convertView.
                View row=inflater.inflate(R.layout.spitem_type, parent, false);
        TextView display = row.findViewById(R.id.simple_spitem_display);
        ImageView icon = row.findViewById(R.id.simple_spitem_icona);
        String item = (String) items.get(position);
        // Runs each time a dropdown row is built.
        FingerprintSessionManager.getSessionManager().openDatabase();
        final StringBuilder sb=new StringBuilder();
        // A null item leaves the StringBuilder empty, so the row shows empty text.
        if (item!=null) sb.append(item);
        display.setText(sb.toString());
        display.setText(item);
        // The icon is hidden and only the text shows.
        icon.setVisibility(View.GONE);
        return  row;
    }

    /**
     * Creo la riga del menù
     */
    @Override
    public final View getView(int position, View convertView,ViewGroup parent) {
        View row=inflater.inflate(R.layout.spitem_type, parent, false);
        TextView display = row.findViewById(R.id.simple_spitem_display);
        ImageView icon = row.findViewById(R.id.simple_spitem_icona);
        String item = (String) items.get(position);
        final StringBuilder sb=new StringBuilder();
        // A null item shows as empty text here, because the StringBuilder stays empty.
        if (item!=null) sb.append(item);
        display.setText(sb.toString());
        icon.setVisibility(View.GONE);
        return  row;
    }
}
