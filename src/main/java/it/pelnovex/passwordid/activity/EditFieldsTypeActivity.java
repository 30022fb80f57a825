/*
 * Edits or creates a record type: its name, icon, nine field labels and one mask bit per field.
 * onCreate binds nine EditText/Switch pairs, reads "modeEdit" and either loads the type whose uid
 * is in "detail" or builds a default one with newType, then copies name, icon, labels and mask
 * bits into the views. Tapping the icon starts SelectIconActivity for a result, and
 * onActivityResult stores the chosen icon id on the type. The save menu action copies the views
 * back into the type, updates or inserts it, and finishes with 1 or 2 (edit ok or failed) or 3 or
 * 4 (create ok or failed).
 */
package it.pelnovex.passwordid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;

import it.pelnovex.passwordid.AuthActivity;
import it.pelnovex.passwordid.FingerprintSessionManager;
import it.pelnovex.passwordid.backup.DataStore;
import it.pelnovex.passwordid.backup.IconIds;
import it.pelnovex.passwordid.entry.EncryptedField;
import it.pelnovex.passwordid.entry.PasswordEntry;
import it.pelnovex.passwordid.utils.BitFlags;
import it.pelnovex.passwords.R;

/**
 * Activity modifica/creazione nomi tipo
 */
public class EditFieldsTypeActivity extends AuthActivity implements View.OnClickListener {
    private boolean editMode;

    private PasswordEntry type;
    private DataStore manager;

    /**
     * Kept so onClick can pass this activity as the Context of the picker Intent; assigned in
     * onCreate before any click can arrive.
     */
    private EditFieldsTypeActivity self;

    private ImageButton iconButton;
    /**
     * Becomes true only when onActivityResult stores an icon id different from the current one.
     */
    public boolean iconChanged = false;
    private EditText nameEdit;
    /**
     * Position i in both arrays matches field index i for setField/getFieldValue and mask bit i +
     * 1.
     */
    private EditText[] fieldEdits = new EditText[9];
    private Switch[] maskSwitches = new Switch[9];

    /**
     * Builds the default type for create mode: icon 0, no masked fields, name and labels taken
     * from string resources.
     */
    private PasswordEntry newType() {
        PasswordEntry pass = new PasswordEntry();
        pass.iconId = 0;
        pass.mask = 0;

        pass.name = new EncryptedField(getString(R.string.nuovotipo));

        pass.field1 = new EncryptedField(getString(R.string.FieldDescription));
        pass.setField(0,new EncryptedField(getString(R.string.FieldDescription)));
        // Fills indices 1 to 9 with the Field label plus k, e.g. k = 3 gives that label followed
        // by "3"; the views only show and save indices 0 to 8.
        for(int k=1; k<10; k++) {
            String field = getString(R.string.Field) + k;
            pass.setField(k,new EncryptedField(field));
        }

        return pass;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.icona:
                // The result comes back to onActivityResult under this same request code.
                startActivityForResult(new Intent(this.self, SelectIconActivity.class), EditRecordActivity.REQUEST_ICON);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If requestCode == 3, we got result from SelectIconActivity
        if (requestCode == EditRecordActivity.REQUEST_ICON && resultCode == RESULT_OK) {
            final int icona = data.getExtras().getInt("icona_selezionata");
            // Picking the icon already set is ignored, so iconChanged stays false.
            if (this.type.iconId != icona) {
                this.type.iconId = icona;
                iconButton.setImageResource(IconIds.getIconResourceId(icona));

                this.iconChanged = true;

            }
        }
    }

    /**
     * Copies every view back into the type, stores it, reports the outcome as a result code and
     * closes the activity.
     */
    private void save() {
        // The mask starts from the type's current value, not zero, and the loop then sets bit
        // positions 1 to 9 from the switches.
        int i, mask = this.type.mask;
        for(i=0; i<9; i++) {
            // Switch i drives bit i + 1, the same mapping onCreate reads with hasFlag; e.g. switch
            // 0 is bit 1 and switch 8 is bit 9.
            mask = (int) BitFlags.setFlag(mask, this.maskSwitches[i].isChecked(), i + 1);
            this.type.setField(i, new EncryptedField(this.fieldEdits[i].getText().toString()));
        }
        this.type.mask = mask;
        this.type.name = new EncryptedField(this.nameEdit.getText().toString());

        // Edit mode updates the record loaded in onCreate; create mode inserts the one from
        // newType.
        boolean result = editMode ? this.manager.updateType(type) : this.manager.insertType(type);

        if(result) {
            if (editMode) {
                setResult(1);
            } else {
                setResult(3);
            }
        } else {
            if (editMode) {
                setResult(2);
            } else {
                setResult(4);
            }
        }


        // The result has to be set before finish so the caller receives it.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_fields_type);

        this.nameEdit = (EditText)this.findViewById(R.id.textViewNameType);

        this.fieldEdits[0] = (EditText)findViewById(R.id.textViewNameField1);
        this.fieldEdits[1] = (EditText)findViewById(R.id.textViewNameField2);
        this.fieldEdits[2] = (EditText)findViewById(R.id.textViewNameField3);
        this.fieldEdits[3] = (EditText)findViewById(R.id.textViewNameField4);
        this.fieldEdits[4] = (EditText)findViewById(R.id.textViewNameField5);
        this.fieldEdits[5] = (EditText)findViewById(R.id.textViewNameField6);
        this.fieldEdits[6] = (EditText)findViewById(R.id.textViewNameField7);
        this.fieldEdits[7] = (EditText)findViewById(R.id.textViewNameField8);
        this.fieldEdits[8] = (EditText)findViewById(R.id.textViewNameField9);

        // Every text set here is replaced by the loop at the end of onCreate, which writes indices
        // 0 to 8 from the loaded or default type.
        for(int k=1; k<9; k++) {
            this.fieldEdits[k].setText(getString(R.string.Field) + (k - 1));
        }

        this.maskSwitches[0] = (Switch)this.findViewById(R.id.switchmask1);
        this.maskSwitches[1] = (Switch)this.findViewById(R.id.switchmask2);
        this.maskSwitches[2] = (Switch)this.findViewById(R.id.switchmask3);
        this.maskSwitches[3] = (Switch)this.findViewById(R.id.switchmask4);
        this.maskSwitches[4] = (Switch)this.findViewById(R.id.switchmask5);
        this.maskSwitches[5] = (Switch)this.findViewById(R.id.switchmask6);
        this.maskSwitches[6] = (Switch)this.findViewById(R.id.switchmask7);
        this.maskSwitches[7] = (Switch)this.findViewById(R.id.switchmask8);
        this.maskSwitches[8] = (Switch)this.findViewById(R.id.switchmask9);

        Bundle bu = this.getExtrasOrDefault();
        // With no extra the activity assumes edit mode, so creation needs an explicit false.
        editMode = bu.getBoolean("modeEdit", true);


        self = this;
        this.manager = FingerprintSessionManager.getSessionManager().openDatabase();
        this.manager = FingerprintSessionManager.getSessionManager().openDatabase();
        if(this.editMode) {
            setToolbar(getString(R.string.title_activity_edit_type), getString(R.string.subtitle_activity_edit));
            // The uid in "detail" must name an existing type, because its name, icon and mask are
            // read right below.
            String searchedType = (String)bu.get("detail");
            //mi tengo in memoria l'oggetto con il profilo da modificare
            this.type = this.manager.findTypeByUid(searchedType);

        } else {
            setToolbar(getString(R.string.title_activity_edit_type), getString(R.string.subtitle_activity_new));
            this.type = newType();
        }

        // From here on both modes fill the views the same way from this.type.
        nameEdit.setText(this.type.name.value);

        this.iconButton = (ImageButton) findViewById(R.id.icona);
        iconButton.setImageResource(IconIds.getIconResourceId(this.type.iconId));
        iconButton.setOnClickListener(this);

        // Each label and switch is set from the type, switch l reading mask bit l + 1 to match
        // save.
        for(int l=0; l<9; l++) {
            this.fieldEdits[l].setText(this.type.getFieldValue(l));
            this.maskSwitches[l].setChecked(BitFlags.hasFlag(this.type.mask, l + 1));

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_fields_type, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent sett = new Intent(this, SettingsActivity.class);
            startActivity(sett);
            return true;
        }

        // The save menu item is the only path that writes the type and closes with a result.
        if (id == R.id.action_save) {
            save();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves nothing extra; mode and type are rebuilt from the intent extras when onCreate runs
     * again.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
    }

}
