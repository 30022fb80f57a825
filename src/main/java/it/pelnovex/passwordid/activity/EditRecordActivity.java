/*
 * Runs one screen that creates, clones or edits a single password record. onCreate reads the mode
 * from saved state or intent extras, loads or builds the record and its type, and then, if the
 * session password is set, fills the category and type spinners and the rows list.
 * fillFieldsFromType builds rows from a type's titled slots and refreshFields fills them from the
 * record's values. The add button, the type spinner and the icon picker change the rows and can
 * switch the record to a per-record custom copy of its type. On save, the entry is checked and
 * updateRecord writes category, type, values and custom type through the DataStore, then the
 * activity finishes with a result code. The flags createMode, cloneMode, hadCustomType and
 * customTypeNeeded, the three type references and the fields list are shared state that these
 * steps read and update in turn.
 */
package it.pelnovex.passwordid.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import it.pelnovex.common.gui.UiHelper;
import it.pelnovex.common.logger.LogFacade;
import it.pelnovex.passwordid.AuthActivity;
import it.pelnovex.passwordid.FingerprintSessionManager;
import it.pelnovex.passwordid.adapter.EditRecordAdapter;
import it.pelnovex.passwordid.backup.DataStore;
import it.pelnovex.passwordid.backup.EntryOptions;
import it.pelnovex.passwordid.backup.IconIds;
import it.pelnovex.passwordid.entry.EncryptedField;
import it.pelnovex.passwordid.entry.FullRecord;
import it.pelnovex.passwordid.entry.PasswordEntry;
import it.pelnovex.passwordid.entry.PasswordRecord;
import it.pelnovex.passwordid.utils.BitFlags;
import it.pelnovex.passwordid.utils.IdGenerator;
import it.pelnovex.passwords.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Handles clicks from both the add-field button and the icon button through onClick.
 */
public class EditRecordActivity extends AuthActivity implements View.OnClickListener
{
    /**
     * Of these codes, only RESULT_FAILED and RESULT_SAVED are passed to setResult in this class.
     */
    public static int RESULT_FAILED = -1;
    public static int RESULT_SAVED = 1;
    public static int RESULT_UPDATED = 2;
    public static int RESULT_CREATED = 3;
    public static int RESULT_DUPLICATED = 4;

    /**
     * Request code for SelectIconActivity. onActivityResult matches it to pick up the chosen icon.
     */
    public static int REQUEST_ICON = 3;

    /**
     * True for both a new and a cloned record, which are then inserted rather than updated.
     * cloneMode only has an effect while this is true.
     */
    private boolean createMode;

    /**
     * Key of the record to edit, or of the source record in clone mode. It is passed to
     * findRecord.
     */
    private String detailData;

    private DataStore recordStorage;

    private Context context;

    RecyclerView fieldList;
    EditRecordAdapter fieldAdapter;
    LinearLayoutManager layoutManager;
    FloatingActionButton addFieldButton;

    private  FullRecord record;
    private  String selectedCategory = null;
    /**
     * Type whose titles, mask and icon drive the rows and the icon button: either selectedType or
     * customType.
     */
    private  PasswordEntry currentType = null;

    /**
     * Type chosen in the type spinner. Its uid and name are written to the record on save, and it
     * is copied to start a custom type.
     */
    private  PasswordEntry selectedType = null;
    /**
     * The record's own copy of a type, or null when the record uses selectedType unchanged.
     */
    private  PasswordEntry customType = null;

    private TextView descriptionField;
    /**
     * Rows shown by EditRecordAdapter, which is given this same list. At most 8 rows exist, one
     * per value slot 1 to 8.
     */
    List<EntryOptions> fields;

    private Spinner categorySpinner;
    private Spinner typeSpinner;

    /**
     * Empty means Unfiled, which updateRecord turns into PasswordRecord.EMPTY_UID and the default
     * category.
     */
    String categoryId = "";
    String typeId = "";

    /**
     * Set when the custom type's titles, mask or icon were changed, so updateRecord must copy the
     * rows into it.
     */
    boolean customTypeNeeded = false;
    /**
     * Whether the record already had a custom type when loaded. It decides between
     * insertCustomType and updateCustomType, and whether an old custom type is deleted.
     */
    boolean hadCustomType = false;

    boolean cloneMode = false;

    /**
     * These flags mark that the first selection callback, triggered by setup, has passed. That
     * first call does not show the save item, and for types it changes nothing else.
     */
    boolean categoryInitialized = false;
    boolean typeInitialized = false;

    boolean defaultFlag = true;
    /**
     * Stays null until onCreateOptionsMenu runs, so showSaveButton and the description watcher
     * check it first.
     */
    Menu optionsMenu;

    private ImageButton iconButton;

    /**
     * Creates the row list here so it is never null when onCreate and the adapter use it.
     */
    public EditRecordActivity() {
        fields= new ArrayList<>();
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        // A restored instance takes its modes from the keys written by onSaveInstanceState. The
        // key is restored only for edit or clone, the same cases in which it was saved.
        if (savedInstanceState != null)
        {
            createMode = savedInstanceState.getBoolean("modeCreate");
            cloneMode = savedInstanceState.getBoolean("modeClona");
            if(!createMode || cloneMode)
                detailData = savedInstanceState.getString("detail");
        }
        else{
            Bundle data = this.getExtrasOrDefault();
            createMode = data.getBoolean("modeCreate");
            cloneMode = data.getBoolean("modeClona");
            if (!createMode)
            {
                detailData = (String) data.get("detail");
                if (detailData==null)
                    createMode = true;// si trasforma in create
            }
            else{
                // clone mode gia' settato nel flag
                if (cloneMode)
                {
                    detailData = (String) data.get("detail");
                    if (detailData==null)
                    {
                        cloneMode = false;// si trasforma in create
                    }
                }
            }
        }

        // Kept for building the icon-picker Intent and the LinearLayoutManager later.
        this.context = this;
        setContentView(R.layout.activity_edit_record);
        // The subtitle shows which of the three modes is active: clone, new or edit.
        if (createMode)
        {
            if (cloneMode)
                setToolbar(getString(R.string.title_activity_edit_record),getString(R.string.subtitle_activity_duplicato));
            else
                setToolbar(getString(R.string.title_activity_edit_record),getString(R.string.subtitle_activity_new));
        }
        else
        {
            setToolbar(getString(R.string.title_activity_edit_record),getString(R.string.subtitle_activity_edit));
        }

        addFieldButton = (FloatingActionButton)findViewById(R.id.fabButton);
        addFieldButton.setOnClickListener(this);
        iconButton = (ImageButton) findViewById(R.id.detlist_first_item_icon_id);
        iconButton.setOnClickListener(this);
        descriptionField = (EditText) findViewById(R.id.description);
        fieldList =(RecyclerView)findViewById(R.id.list_row_record_edit);
        categorySpinner = (Spinner)findViewById(R.id.categorie);
        typeSpinner  = (Spinner)findViewById(R.id.tipi);
        // Clears all three type references before they are loaded again for the chosen mode.
        currentType = null;
        selectedType = null;
        customType = null;

        // Store used for every lookup in onCreate and in the spinner setup.
        recordStorage = FingerprintSessionManager.getSessionManager().openDatabase();
        if (createMode)
        {
            if (cloneMode)
            {
                // recupero il dettaglio di partenza ma cambiando la chiave
                // se il typo non ha etichetta allora deve essere copiato e assegnato se modificato
                // altrimenti si tiene lo stesso
                record =  recordStorage.findRecord(detailData);
                // A source record that no longer exists (removed elsewhere) leaves nothing to copy.
                if (record == null) {
                    finish();
                    return;
                }
                // A type uid that is no longer in the store falls back to PasswordEntry.create
                // with that same uid.
                selectedType = recordStorage.findTypeByUid(record.typeUid);
                if (selectedType==null)
                    selectedType = PasswordEntry.create(record.typeUid);
                customTypeNeeded = false;
                // Without a custom type, the copy keeps pointing at the plain type and has an
                // empty custom type uid.
                if (!record.hasCustomField)
                {
                    record =record.copyWithCustomType("");
                    customType = null;
                    currentType = selectedType;
                }
                else
                {
                    // A custom type that still exists is copied, so the clone gets its own custom
                    // type and the source record's type is left alone. A missing one turns the
                    // clone into a plain-type record.
                    customType = recordStorage.findCustomTypeByUid(record.customTypeUid);
                    if (customType==null) {
                        record = record.copyWithCustomType("");
                        record.hasCustomField = false;
                        currentType = selectedType;
                    }
                    else
                    {
                        currentType = customType.copy();
                        customType = currentType;
                        record = record.copyWithCustomType(customType.uid);
                    }
                    // hadCustomType is false for a clone, so updateRecord treats its custom type
                    // as new and passes it to insertCustomType.
                    hadCustomType = false;
                    customTypeNeeded = true;
                }
                // value1 holds the description, which is the value updateRecord writes from the
                // description field. A source record described as "Bank" is therefore cloned as
                // "Bankcopy".
                record.value1 = new EncryptedField(record.value1.value+"copy");
                // optionsMenu is normally still null at this point, so onCreateOptionsMenu's own
                // clone check is what shows the save item.
                showSaveButton();
            }
            else
            {
                // A blank record with empty category and type uids. Because of those empty uids,
                // both spinner setups fall back to their first entry in create mode.
                record = new FullRecord();
                record.palmUid = 0L;

                record.categoryUid = "";
                record.typeUid = "";

                record.value1 = new EncryptedField();
                record.value2 = new EncryptedField();
                record.value3 = new EncryptedField();
                record.value4 = new EncryptedField();
                record.value5 = new EncryptedField();
                record.value6 = new EncryptedField();
                record.value7 = new EncryptedField();
                record.value8 = new EncryptedField();
                record.value9 = new EncryptedField();
                record.value10 = new EncryptedField();
                record.note = new EncryptedField();
                record.hasCustomField = false;
                record.customTypeUid = "";
                record.flags = 0;
                record.attachmentName= new EncryptedField();
                record.attachmentPasskey = new EncryptedField();
                record.viewCounter = 0;

            }
        }
        else
        {
            record = recordStorage.findRecord(detailData);
            if (record!= null)
            {
                // Edit mode resolves the types in the same way as clone, but uses the stored
                // custom type directly instead of a copy.
                selectedType = recordStorage.findTypeByUid(record.typeUid);
                if (selectedType==null)
                    selectedType = PasswordEntry.create(record.typeUid);
                if (!record.hasCustomField)
                {
                    customType = null;
                    currentType = selectedType;
                }
                else
                {
                    customType = recordStorage.findCustomTypeByUid(record.customTypeUid);
                    if (customType==null) {
                        record.hasCustomField = false;
                        currentType = selectedType;
                    }
                    else
                        currentType = customType;
                }
                // Read after the fallback above, so a custom type that no longer exists counts as
                // none.
                hadCustomType = record.hasCustomField;
            }
            else
            {
                // The record no longer exists (removed elsewhere): nothing to edit.
                finish();
                return;
            }
        }

        FingerprintSessionManager sessionManager = FingerprintSessionManager.getSessionManager();
        // The spinners, rows, adapter and description watcher are only set up when the session
        // password is non-empty.
        if (sessionManager.password.length() > 0)
        {
            categorySpinner.setEnabled( true);
            typeSpinner.setEnabled( true);

            // The spinners are set up before the rows because, in create mode, setupTypeSpinner
            // picks the first type and sets currentType, which fillFieldsFromType then reads.
            setupCategorySpinner();
            setupTypeSpinner();

            // Rows are built from the type first. refreshFields then loads their values and, in
            // edit mode, drops rows whose slot is empty.
            fillFieldsFromType(currentType);

            refreshFields();

            fieldList.setHasFixedSize(false);

            layoutManager = new LinearLayoutManager(context);
            fieldList.setLayoutManager(layoutManager);

            // The adapter shares the fields list, so any later change to it only needs
            // notifyDataSetChanged.
            fieldAdapter =  new EditRecordAdapter(fields,this);
            fieldList.setAdapter(fieldAdapter);

            // The watcher is added after refreshFields has filled the description, so loading the
            // record does not show the save item. After that, a non-empty description shows it and
            // an empty one hides it.
            descriptionField.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {}

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    if (s.length()>0)
                        showSaveButton();
                    else{
                        if (optionsMenu!=null)
                            optionsMenu.findItem(R.id.action_save).setVisible(false);
                    }
                }
            });
        }

    }



    /**
     * Rebuilds the rows from a type: one row per non-empty title in slots 1 to 8. fieldIndex holds
     * the slot number and checked comes from mask bit slot+1. A null type leaves the rows and icon
     * untouched.
     */
    private void fillFieldsFromType(PasswordEntry tp)
    {
        boolean cleared = false;
        if (tp!= null)
        {
            // The icon button always follows the given type's icon.
            iconButton.setImageResource(
                    it.pelnovex.passwordid.backup.IconIds.getIconResourceId(tp.iconId));

            // cancello i campi precedenti
            if (fields.size()>0)
            {
                fields.clear();
                cleared= true;
            }
            // For example, a type with titles only in slots 1 and 3 gives two rows, with
            // fieldIndex 1 and 3.
            for(int k=1;k<9;k++)
            {
                if (tp.getFieldValue(k).length() > 0)
                {
                    EntryOptions data = new EntryOptions();
                    data.fieldIndex = k;
                    data.title = tp.getFieldValue(k);
                    data.checked = BitFlags.hasFlag(tp.mask,k+1);
                    fields.add(data);
                }
            }
            // The adapter is notified when old rows were dropped or new ones added. On the first
            // call from onCreate it does not exist yet.
            if ((cleared || fields.size() > 0) && (fieldAdapter != null))
                fieldAdapter.notifyDataSetChanged();

        }
    }

    /**
     * Copies the screen state into record, saves or drops the custom type, and then updates
     * (updateExisting true) or inserts the record. It returns the DataStore result, or false when
     * record is null. Steps run in order: category, type, description and values, custom type
     * decision, record write. The custom type has to be settled before the record write because
     * the record stores its uid.
     */
    private boolean updateRecord(boolean updateExisting)
    {
        boolean result = false;
        if (record != null)
        {
            FingerprintSessionManager sessionManager = FingerprintSessionManager.getSessionManager();
            DataStore database = sessionManager.openDatabase();

            // An empty categoryId, which is how the listener stores Unfiled, files the record
            // under the empty uid and the default category name.
            if (categoryId.length()>0)
            {
                record.categoryUid =  categoryId;
                record.category = new EncryptedField(selectedCategory);
            }
            else
            {
                LogFacade.warn("EditRecordActivity::updateRecord errore  - categoria non trovata - setto unfiled");
                record.categoryUid = PasswordRecord.EMPTY_UID;
                record.category = new EncryptedField(PasswordRecord.DEFAULT_CATEGORY);
            }

            if (selectedType != null)
            {
                record.typeUid =  selectedType.uid;
                record.type = selectedType.name;
            }
            else
            {
                LogFacade.warn("EditRecordActivity::updateRecord errore  - type non trovato - setto unfiled");
                record.typeUid = PasswordEntry.EMPTY_UID;
                record.type = new EncryptedField(PasswordEntry.DEFAULT_CATEGORY);
            }
            record.value1 = new EncryptedField( descriptionField.getText().toString());
            // Slots 1 to 8 are blanked first, so a slot with no row is saved empty. Then each
            // row's hint, which is the value refreshFields loaded into it, is written to its own
            // slot.
            for(int k=1;k<9;k++)
            {
                record.setValue(k, new EncryptedField(""));
            }

            for(int k=0;k<fields.size();k++)
            {
               record.setValue(fields.get(k).fieldIndex , new EncryptedField( fields.get(k).hint));
            }

            // Finding one locked row is enough to need a custom type. When the record has none
            // yet, selectedType is copied to start one, and the loop stops at the first hit.
            int count = 0;
            while (count < fields.size())
            {
                if (fields.get(count).locked)
                {
                    // se c'e' almeno un campo modificato
                  customTypeNeeded = true;
                  if (customType==null)
                  {
                      // questo e' un duplicato
                      customType = selectedType.copy();
                      currentType = customType;
                  }
                  break;
                }
                ++count;
            }

            // A non-null customType at this point comes from onCreate, from a locked row above, or
            // from an icon change in onActivityResult.
            if (customType != null)
            {
                record.hasCustomField = true;
                record.customTypeUid =  customType.uid;
                if (customTypeNeeded)
                {
                    // copio titoli e flag dei campi nel tipo personalizzato
                    int newMask = customType.mask;
                    // Every row's title and checked flag is written to its slot in the custom
                    // type. Slots without a row keep their old title.
                    for(int k=0;k<fields.size();k++)
                    {
                        customType.setField(fields.get(k).fieldIndex, new EncryptedField( fields.get(k).title));
                        // Bit fieldIndex+1 holds a row's checked flag, the same offset
                        // fillFieldsFromType reads. For example, slot 3 uses bit 4.
                        newMask = (int)BitFlags.setFlag(newMask,fields.get(k).checked,fields.get(k).fieldIndex + 1);
                    }
                    customType.mask = newMask;
                }
                // A custom type that is new to this record (a clone, or the first change) or that
                // was not modified goes to insertCustomType. One the record already had and that
                // was modified goes to updateCustomType instead.
                if ((!hadCustomType) || (!customTypeNeeded))
                {
                    database.insertCustomType(customType);
                }
                else {
                    database.updateCustomType(customType);
                }

            }
            else {
                // This branch is reached after the type spinner cleared customType. A custom type
                // the record had before is looked up by its old uid and deleted, and the uid is
                // cleared.
                record.hasCustomField = false;
                if (hadCustomType)
                {
                    PasswordEntry old = recordStorage.findCustomTypeByUid(record.customTypeUid);
                    database.deleteCustomType(old);
                    record.customTypeUid = "";
                }
            }
            // Editing passes the record to updateRecord. A new or cloned record first gets a fresh
            // id from IdGenerator, with the hex code upper-cased in the default locale, and is
            // then inserted.
            if (updateExisting == true)
            {
                result = database.updateRecord(record);
            }
            else
            {
                IdGenerator generator = new IdGenerator();
                generator.generateHexCode();
                record.setUid(generator.hexCode.toUpperCase(Locale.getDefault()));
                record.setDuid(generator.number);
                result = database.insertRecord(record);
            }
        }
        return result;
    }

    /**
     * Installs the selection listener first, then fills the spinner with the active category names
     * plus Unfiled as the last entry. It then picks the record's category, or a default for the
     * mode.
     */
    private void setupCategorySpinner()
    {
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
            {
                // The first callback comes from the initial selection, so it only records the
                // category. Later ones also show the save item.
                if (categoryInitialized)
                    showSaveButton();
                categoryInitialized = true;
                // The chosen name is turned into categoryId: Unfiled gives the empty string, and
                // any other name is looked up with findCategoryByName.
                selectedCategory = arg0.getItemAtPosition(arg2).toString();
                FingerprintSessionManager sessionManager =  FingerprintSessionManager.getSessionManager();
                if (getString(R.string.Unfiled).compareTo(selectedCategory)==0)
                {
                    categoryId = "";
                }
                else
                {
                    DataStore database = sessionManager.openDatabase();
                    PasswordRecord category = database.findCategoryByName(selectedCategory);
                    if (category != null)
                    {
                        categoryId = category.uid;
                    }
                    else{
                        categoryId = "ERRORE";
                    }
                }
            }
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        List<PasswordRecord> categories = recordStorage.getAllActiveCategories();
        int selectedIndex = -1;
        String defaultCategory = getString(R.string.Unfiled);
        // The default starts as the Unfiled label and is replaced by the name of the record's
        // category if that category is still active.
        if ((record.categoryUid!= null) && (record.categoryUid.length()>0))
        {
            PasswordRecord def = recordStorage.findActiveCategoryByUid(record.categoryUid);
            if (def!= null)
                defaultCategory = def.name.value;
        }
        if (categories.size()>0)
        {
            // For example, the categories Work and Home give {Work, Home, Unfiled}. A record filed
            // under Home selects index 1.
            String[] values = new String[categories.size()+1];
            for(int k=0;k<categories.size();k++)
            {
                values[k] =categories.get(k).name.value;
                if (values[k].compareTo(defaultCategory)==0)
                    selectedIndex = k;
            }
            values[categories.size()] =  getString(R.string.Unfiled);
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, values);
            categorySpinner.setAdapter(dataAdapter);

        }
        // With no match, create mode selects the first entry and sets categoryId directly from its
        // lookup. Edit mode selects index categories.size(), which is the Unfiled entry.
        if (selectedIndex != -1)
            categorySpinner.setSelection(selectedIndex);
        else
        {
                if (createMode)
                {
                    // setto il principale//primo
                    String categoryName = categorySpinner.getItemAtPosition(0).toString();
                    PasswordRecord category = recordStorage.findCategoryByName(categoryName);
                    if (category != null)
                    {
                        this.categoryId = category.uid;
                        categorySpinner.setSelection(0);
                    }
                }
              else
                    categorySpinner.setSelection(categories.size());
        }
    }

    /**
     * Fills the type spinner in the same way as the category spinner, matching selectedType by
     * name. Its listener ignores the first callback entirely, so the type chosen in onCreate is
     * kept.
     */
    private void setupTypeSpinner()
    {
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
            {
                if (typeInitialized)
                    showSaveButton();
                if (typeInitialized) {
                    String typeName = arg0.getItemAtPosition(arg2).toString();
                    FingerprintSessionManager sessionManager = FingerprintSessionManager.getSessionManager();

                    // Picking another type drops any custom type. If the record had one,
                    // updateRecord later deletes it because hadCustomType is set.
                    customType = null;
                    record.hasCustomField = false;
                    if (getString(R.string.Unfiled).compareTo(typeName) == 0) {

                        typeId = "";
                        selectedType = PasswordEntry.create(PasswordEntry.EMPTY_UID);
                        currentType = selectedType;
                        // The description and each row's value are saved into the record before
                        // the rows are rebuilt. refreshFields then restores them by slot, so a
                        // value in slot 2 survives if the new type also titles slot 2.
                        record.value1 = new EncryptedField(descriptionField.getText().toString());
                        for (int k = 0; k < fields.size(); k++) {
                            record.setValue(fields.get(k).fieldIndex, new EncryptedField(fields.get(k).hint));
                        }
                        fillFieldsFromType(currentType);
                        refreshFields();
                    } else
                    {
                        DataStore database = sessionManager.openDatabase();
                        PasswordEntry type = database.findTypeByName(typeName);
                        if (type != null)
                        {
                            typeId = type.uid;
                            selectedType = type;
                            currentType = selectedType;//  va settato perche' sennò resta il precedente
                            record.value1 = new EncryptedField(descriptionField.getText().toString());
                            for (int k = 0; k < fields.size(); k++) {
                                record.setValue(fields.get(k).fieldIndex, new EncryptedField(fields.get(k).hint));
                            }
                            fillFieldsFromType(currentType);
                            refreshFields();
                        }
                    }
                }
                typeInitialized = true;
            }
            public void onNothingSelected(AdapterView<?> arg0) {
            }


        });
        // For example, the types Login and Card give {Login, Card, Unfiled}, and a selectedType
        // named Card selects index 1.
        List<PasswordEntry> types = recordStorage.getAllActiveTypes();

        int selectedIndex = -1;// -1 = nessuna corrispondenza trovata
        if (types.size()>0)
        {
            String[] values = new String[types.size()+1];

            for(int k=0;k<types.size();k++)
            {
                values[k] =types.get(k).name.value;
                if (selectedType!=null)
                {
                    if (values[k].compareTo(selectedType.name.value) == 0)
                        selectedIndex = k;
                }
            }
            values[types.size()] =  getString(R.string.Unfiled);
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, values);
            typeSpinner.setAdapter(dataAdapter);
        }

        if (selectedIndex != -1)
            typeSpinner.setSelection(selectedIndex);
        else
        {
                // The first selection callback is ignored, so create mode has to set selectedType,
                // currentType and typeId here from the first entry itself.
                if (createMode)
                {
                    // setto il principale//primo
                    String typeName = typeSpinner.getItemAtPosition(0).toString();
                    PasswordEntry type = recordStorage.findTypeByName(typeName);
                    if (type!= null)
                    {
                        typeId = type.uid;
                        selectedType = type;
                        currentType = selectedType;// va settato perche' sennò resta il precedente
                        customType = null;
                        typeSpinner.setSelection(0);
                    }
                }
                else {
                    // Edit mode with no name match selects the trailing Unfiled entry.
                    typeSpinner.setSelection(types.size());
                }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

    }

    /**
     * Loads the description and each row's value from the record. In edit mode it then removes
     * rows whose slot is blank, and shows the add button only while there are fewer than 8 rows.
     */
    private void refreshFields()
    {
        descriptionField.setText(record.getRawValue(0));

        for(int k=0;k<fields.size();k++)
        {
            // Here enabled means the row will be removed.
            EntryOptions data = fields.get(k);
            // Each row reads its own slot, fieldIndex, which differs from k+1 when the type's
            // titled slots have a gap. In create or clone mode every row is kept, even an empty one.
            if ((record.getRawValue(data.fieldIndex).trim().length()!= 0) || (createMode) || (cloneMode))
            {
                // se non era empty disabilito
                data.enabled = false;
            }
            else
            {
                data.enabled = true;
            }
            data.hint = record.getRawValue(data.fieldIndex);
        }

        // pulisco le disabilitate all'indietro
        for(int k=fields.size()+1;k>1;k--)
        {
            if (fields.get(k-2).enabled)
                fields.remove(k-2);
        }

        if (fields.size()<8)
        {
            addFieldButton.setVisibility(View.VISIBLE);
        }
        else
        {
            addFieldButton.setVisibility(View.GONE);
        }
    }

    /**
     * The add button creates a row for the lowest slot without one. The icon button opens the icon
     * picker.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() ==  R.id.fabButton)
        {
            EntryOptions data = new EntryOptions();
            if (fields.size()<8)
            {
                // By default the new slot is one past the row count. For example, with 2 rows the
                // new row takes slot 3.
                int maxLength = fields.size()+1;
                // va inserito e fatto il resize
                boolean result = false;
                if (fields.size()> 0)
                {
                    // Rows are kept in slot order, so the first row whose fieldIndex is greater
                    // than its position plus one shows a gap. For rows with slots 1, 2 and 4,
                    // position 2 holds slot 4, so a row for slot 3 is inserted at position 2 and
                    // takes that slot's saved value.
                    for(int k=0;k<fields.size();k++)
                    {
                        if (fields.get(k).fieldIndex > k+1)
                        {
                            maxLength = k+1;
                            data.title = currentType.getFieldValue(maxLength);
                            data.checked = BitFlags.hasFlag(currentType.mask,maxLength+1);
                            data.fieldIndex = maxLength;
                            data.hint = record.getRawValue(maxLength);
                            fields.add(maxLength-1,data);
                            result = true;
                            break;
                        }
                    }
                }
                if (!result)
                {
                    // An appended row takes the type's title for that slot, or "Field N" when the
                    // slot has no title. For example, a fourth row untitled by the type is called
                    // "Field 4".
                    data.title = currentType.getFieldValue(maxLength);
                    if (data.title.length() == 0)
                        data.title = "Field "+Integer.toString(maxLength);
                    data.checked = BitFlags.hasFlag(currentType.mask,maxLength+1);
                    data.fieldIndex = maxLength;
                    fields.add(data);
                }
             }
            // The adapter is refreshed even when 8 rows already exist and nothing was added.
            fieldAdapter.notifyDataSetChanged();

            if (fields.size()<8)
            {
                addFieldButton.setVisibility(View.VISIBLE);
            }
            else
            {
                addFieldButton.setVisibility(View.GONE);
            }
            layoutManager.scrollToPositionWithOffset(fields.size()-1,0);

        }
        else if (v.getId() == R.id.detlist_first_item_icon_id){
            // The chosen icon comes back through onActivityResult with REQUEST_ICON.
            Intent showContent = new Intent(this.context, SelectIconActivity.class);
            this.startActivityForResult(showContent, REQUEST_ICON);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.editview, menu);
        // Kept so that showSaveButton and the description watcher can toggle the save item later.
        optionsMenu = menu;

        final MenuItem itemSave = menu.findItem(R.id.action_save);

        // A clone can be saved at once. In the other modes the item stays hidden until an edit
        // calls showSaveButton or the description watcher shows it.
        if (!cloneMode)
            itemSave.setVisible(false);
        else
            itemSave.setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        boolean handled = false;
        // Save checks three things in order: the description is not empty, there is at least one
        // row, and the first row's value is not blank. The first failure reports an error and
        // stops the save.
        if (id == R.id.action_settings)
        {
            Intent settings = new Intent(this, SettingsActivity.class);
            startActivity(settings);
            handled = true;
        }
        else if (id == R.id.action_save)
        {
            boolean allDataOk = true;

            if (TextUtils.isEmpty(descriptionField.getText())) {
                descriptionField.setError(getString(R.string.msg_error_description_length));
                descriptionField.requestFocus();
                allDataOk = false;
            }
            else if (fields.size()==0)
            {
                UiHelper.showDialog(this,
                        getString(R.string.action_save),
                        getString(R.string.msg_error_field2_length),
                        getString(R.string.action_ok),
                        android.R.drawable.ic_dialog_alert);
                allDataOk = false;
            }
            else if (fields.size()>0)
            {
                if (fields.get(0).hint.trim().length()==0)
                {
                    UiHelper.showDialog(this,
                            getString(R.string.action_save),
                            getString(R.string.msg_error_field2_length),
                            getString(R.string.action_ok),
                            android.R.drawable.ic_dialog_alert);
                    allDataOk = false;
                }
            }
            if (allDataOk == true)
            {
                // New and cloned records are inserted and edited ones are updated. A successful
                // write reloads the session data. finish runs whenever the checks passed, whether
                // or not the write succeeded.
                if (cloneMode || createMode)
                {
                    boolean result = updateRecord(false);
                    if (!result)
                        LogFacade.errorDefault("EditRecordActivity::actionPerformed errore insert record");
                    else
                    {
                        setResult(RESULT_SAVED);
                        FingerprintSessionManager.getSessionManager().reloadAllAndClearSelections();
                    }
                }
                else
                {
                    boolean result = updateRecord(true);
                    if (!result)
                    {
                        LogFacade.errorDefault("EditRecordActivity::actionPerformed errore update record");
                        setResult(RESULT_FAILED);
                    }
                    else
                    {
                        setResult(RESULT_SAVED);
                        FingerprintSessionManager.getSessionManager().reloadAllAndClearSelections();
                    }
                }
                finish();
            }
            handled = true;

        }
        if (!handled)
            handled =  super.onOptionsItemSelected(item);
        return handled;

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // See which child activity is calling us back.
        if (requestCode == REQUEST_ICON) {
            // Only a successful pick is applied. Any other result leaves the icon unchanged.
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                int newIcon= extras.getInt("icona_selezionata");

                // se setto una icona che non avevo
                if (currentType.iconId != newIcon) {
                    customTypeNeeded = true;
                    if (customType == null) {
                        // questo e' un duplicato
                        customType = selectedType.copy();
                    }
                    currentType = customType;
                }
                // The icon is set on currentType, which is the custom type whenever it differs.
                // updateRecord then saves that custom type through insertCustomType or
                // updateCustomType.
                currentType.iconId= newIcon;
                iconButton.setImageResource(
                        IconIds.getIconResourceId(currentType.iconId));
                showSaveButton();
            }
        }
    }


    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putBoolean("modeCreate",createMode);
        outState.putBoolean("modeClona",cloneMode);
        // The record key is kept in edit mode, and in clone mode as the source record.
        if (!createMode || cloneMode)
            outState.putString("detail", detailData);
    }

    /**
     * Does nothing until the options menu exists.
     */
    public void showSaveButton()
    {
        if (optionsMenu!=null)
            optionsMenu.findItem(R.id.action_save).setVisible(true);
    }
}
