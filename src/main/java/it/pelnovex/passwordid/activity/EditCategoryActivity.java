/*
 * Lets the user rename an existing category or create a new one, saves it through the session's
 * data store and finishes with a numeric result code for the caller. onCreate opens the store,
 * reads the "modeEdit" extra and either loads the category whose uid is in "detail" or starts from
 * an empty record. The OK button copies the typed name into that record and calls update or insert
 * depending on the same mode flag. Codes returned: 1 and 2 for update success and failure, 3 and 4
 * for insert success and failure, 0 for cancel.
 */
package it.pelnovex.passwordid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import it.pelnovex.passwordid.AuthActivity;
import it.pelnovex.passwordid.FingerprintSessionManager;
import it.pelnovex.passwordid.backup.DataStore;
import it.pelnovex.passwordid.entry.EncryptedField;
import it.pelnovex.passwordid.entry.PasswordRecord;
import it.pelnovex.passwords.R;

/**
 * Activity di modifica/creazione categoria
 */
public class EditCategoryActivity extends AuthActivity implements View.OnClickListener {
    private DataStore manager;
    private PasswordRecord category;
    /**
     * Set once in onCreate and never changed; it picks both the labels shown and whether OK
     * updates or inserts.
     */
    private boolean editMode;
    private EditText nameEdit;

    public boolean changed = false;

    @Override
    public void onClick(View v) {
        Intent result;
        boolean operationSuccessful;
        switch(v.getId()) {
            case R.id.buttonOk:
                // The name is always replaced by a new EncryptedField built from the current text,
                // even when the user typed nothing new.
                category.name = new EncryptedField(nameEdit.getText().toString());
                operationSuccessful = (editMode ? this.manager.updateCategory(category) : this.manager.insertCategory(category));
                result = new Intent();
                if(operationSuccessful) {
                    // Success and failure get separate codes per mode, so the caller can tell from
                    // one int both which operation ran and whether it worked.
                    setResult(editMode ? 1 : 3, result);
                } else {
                    setResult(editMode ? 2 : 4, result);
                }
                finish();
                break;
            case R.id.buttonCancel:
                result = new Intent();
                // 0 equals Activity.RESULT_CANCELED, and nothing is written to the store on this
                // path.
                setResult(0, result);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_category);

        this.manager = FingerprintSessionManager.getSessionManager().openDatabase();

        this.nameEdit = (EditText) findViewById(R.id.textEditCategoryName);
        final Button okButton = (Button) findViewById(R.id.buttonOk);
        final Button cancelButton = (Button) findViewById(R.id.buttonCancel);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        Bundle bu = getExtrasOrDefault();
        // A missing extra defaults to edit mode, so a caller that wants a new category must pass
        // false explicitly.
        this.editMode = bu.getBoolean("modeEdit", true);
        if(editMode) {
            setToolbar(getString(R.string.title_activity_edit_category), getString(R.string.subtitle_activity_edit));
            okButton.setText(getString(R.string.action_update));
            // In edit mode the "detail" extra must carry the uid of an existing category, since
            // its name is read straight away to prefill the field.
            String categoryUid = (String)bu.get("detail");
            this.category = this.manager.findCategoryByUid(categoryUid);
            this.nameEdit.setText(this.category.name.value);
        } else {
            setToolbar(getString(R.string.title_activity_edit_category), getString(R.string.subtitle_activity_new));
            okButton.setText(getString(R.string.action_create));
            // The new record gets its name only when OK is pressed.
            this.category = new PasswordRecord();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_category, menu);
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

        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds nothing to saved state; mode and record are rebuilt from the intent extras whenever
     * onCreate runs again.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
    }
}
