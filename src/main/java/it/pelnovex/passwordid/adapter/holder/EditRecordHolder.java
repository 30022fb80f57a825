/*
 * Row holder for the record editor: it binds a name field, a value field and a mask switch, writes
 * each user change into the EntryOptions object currently in options and asks EditRecordActivity
 * to show its save button. create looks up the views and applies two OpenSans fonts from assets
 * before building the holder. Whoever binds a row must assign options before setting text or
 * switch state, because the listeners write into it as soon as those views change.
 */
package it.pelnovex.passwordid.adapter.holder;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import it.pelnovex.passwordid.activity.EditRecordActivity;
import it.pelnovex.passwordid.backup.EntryOptions;
import it.pelnovex.passwords.R;

/**
 * Holder operazione edit record
 */
public final class EditRecordHolder extends RecyclerView.ViewHolder {
    private final EditRecordActivity activity;

    public final TextView nameView;
    public final TextView valueView;
    public final Switch maskSwitch;

    /**
     * The settings object of the row now shown; rebinding swaps it, and listeners always write to
     * whatever object is assigned at that moment.
     */
    public EntryOptions options;

    private EditRecordHolder(final View itemView, final TextView nameView, final TextView valueView,
                      final Switch maskSwitch, final EditRecordActivity activity) {
        super(itemView);

        this.nameView = nameView;
        this.valueView = valueView;
        this.maskSwitch = maskSwitch;
        this.activity = activity;

        // A CompoundButton keeps a single checked-change listener, so this one is replaced by the
        // listener set at the end of the constructor.
        this.maskSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                if (options != null) options.checked = isChecked;
            }
        });

        this.valueView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                          final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                                      final int count) {
                // The value text is stored in options.hint on every keystroke.
                options.hint = s.toString();
                activity.showSaveButton();
            }

            @Override
            public void afterTextChanged(final Editable s) {

            }
        });

        this.nameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                          final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                                      final int count) {
                // locked is set only when the text differs from the stored title, so binding the
                // same title leaves it unlocked; e.g. title "User" then typing "Users" sets it.
                if (!s.toString().equals(options.title)) options.locked = true;
                options.title = s.toString();

                activity.showSaveButton();
            }

            @Override
            public void afterTextChanged(final Editable s) {

            }
        });

        // This listener takes effect: any toggle, including setChecked during binding, stores the
        // state, marks the row locked and shows the save button.
        this.maskSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                options.checked = b;
                options.locked = true;
                activity.showSaveButton();
            }
        });
    }

    public static EditRecordHolder create(final View itemView, final EditRecordActivity activity) {
        final TextView nameView = (TextView) itemView.findViewById(R.id.itemEditNameTextView);
        final TextView valueView = (TextView) itemView.findViewById(R.id.itemEditValueTextView);
        final Switch maskSwitch = (Switch) itemView.findViewById(R.id.switchMask);
        // Both fonts are loaded from assets again on every create call.
        final Typeface regularFont = Typeface.createFromAsset(itemView.getContext().getAssets(), "OpenSans-Regular.ttf");
        final Typeface lightFont = Typeface.createFromAsset(itemView.getContext().getAssets(), "OpenSans-Light.ttf");
        nameView.setTypeface(regularFont);
        valueView.setTypeface(lightFont);

        return new EditRecordHolder(itemView, nameView, valueView, maskSwitch, activity);
    }
}
