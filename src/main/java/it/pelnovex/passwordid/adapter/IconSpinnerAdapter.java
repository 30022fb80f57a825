/*
 * Spinner adapter over strings naming record types, each possibly followed by a " (…)" suffix. The
 * closed spinner shows just the text with its icon hidden. Each drop-down row also shows the icon
 * of the type whose name is the text before the last "(", looked up through the session database,
 * or icon 0 when no type matches. Both methods inflate a new row on every call instead of reusing
 * convertView.
 */
package it.pelnovex.passwordid.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.pelnovex.passwordid.FingerprintSessionManager;
import it.pelnovex.passwordid.backup.IconIds;
import it.pelnovex.passwordid.entry.PasswordEntry;
import it.pelnovex.passwords.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter per l'elenco degli elementi delle record icon
 */
public final class IconSpinnerAdapter extends ArrayAdapter {
    private Activity activity;
    /**
     * The same list handed to the superclass; positions from both methods index into it.
     */
    private List items;
    LayoutInflater inflater;

    public IconSpinnerAdapter(Activity activity, ArrayList items) {
        super(activity, android.R.layout.simple_spinner_item, items);
        this.activity = activity;
        this.items = items;
        this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v = inflater.inflate(R.layout.spitem_type, parent, false);

        TextView display = (TextView) v.findViewById(R.id.simple_spitem_display);
        ImageView icona = (ImageView) v.findViewById(R.id.simple_spitem_icona);
        String itemText = (String)items.get(position);

        // il nome del tipo precede lo spazio prima della parentesi
        int bracket = itemText.lastIndexOf("(");
        // Without a "(" the whole text is used as the type name.
        String nome = itemText;
        // A "(" at index 0 keeps the full text; otherwise the cut also drops the space before it,
        // e.g. "Email (3)" has bracket 6 and gives "Email".
        if(bracket > 0) {
            nome = itemText.substring(0,bracket-1);
        }

        final FingerprintSessionManager sessionManager = FingerprintSessionManager.getSessionManager();
        // Opens the session database on every row bind and matches the type by name, getting null
        // when none matches.
        PasswordEntry type = sessionManager.openDatabase().findTypeByName(nome);

            Drawable collapseIcon;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                collapseIcon = activity.getResources().getDrawable(android.R.color.darker_gray, activity.getTheme()).mutate();
            else
                collapseIcon = activity.getResources().getDrawable(android.R.color.darker_gray).mutate();

        collapseIcon.setAlpha(192);

        display.setText(itemText);

        // Unknown names fall back to icon id 0.
        if(type != null) {
            icona.setImageResource(IconIds.getIconResourceId(type.iconId));
        } else {
            icona.setImageResource(IconIds.getIconResourceId(0));
        }

        return v;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = inflater.inflate(R.layout.spitem_type, parent,
                false);

        TextView display = (TextView) v.findViewById(R.id.simple_spitem_display);
        ImageView icona = (ImageView) v.findViewById(R.id.simple_spitem_icona);
        String itemText = (String)items.get(position);
        StringBuilder sb = new StringBuilder();

        // A null item is shown as empty text instead of "null".
        if (itemText != null) {
            sb.append(itemText);
        }

        display.setText(sb.toString());

        // The closed spinner shows only the text; icons appear just in drop-down rows.
        icona.setVisibility(View.GONE);
        return v;
    }
}
