/*
 * Fills a new database with default categories and record types read from app resources,
 * overriding the two hooks of DefaultDbCreator and writing through its database field. Each hook
 * stops at the first insert that fails and returns false, leaving earlier rows in place.
 */
package it.pelnovex.passwordid.util;

import android.content.Context;
import android.content.res.TypedArray;

import it.pelnovex.passwordid.LoggerSetup;
import it.pelnovex.passwordid.backup.DefaultDbCreator;
import it.pelnovex.passwordid.entry.EncryptedField;
import it.pelnovex.passwordid.entry.PasswordEntry;
import it.pelnovex.passwordid.entry.PasswordRecord;
import it.pelnovex.passwords.R;

public final class DefaultDataLoader extends DefaultDbCreator {

    private Context context;

    public DefaultDataLoader(Context context) {
        // The superclass gets null; everything this class inserts comes from the resources of the
        // context stored here.
        super(null);
        LoggerSetup.init();
        this.context = context;
    }

    @Override
    public boolean addCategories() {
        String[] categories = context.getResources().getStringArray(R.array.lista_categorie);
        String[] uids = context.getResources().getStringArray(R.array.lista_uid_categorie);
        // Names and uids are paired by index, so both arrays must be non-empty and equally long;
        // otherwise nothing is inserted and true is still returned.
        if (categories != null && categories.length > 0 && uids != null && uids.length == categories.length) {
            for (int index = 0; index < categories.length; index++) {
                PasswordRecord passwordRecord = new PasswordRecord();
                passwordRecord.uid = uids[index];
                passwordRecord.name = new EncryptedField(categories[index]);
                boolean appended = database.insertCategory(passwordRecord);
                if (!appended) {
                    return appended;
                }
            }
        }
        return true;
    }

    @Override
    public boolean createRecordTypes() {
        // lista_tipi holds resource ids of string arrays, one per record type, each laid out as
        // uid, name, icon id, mask, then up to eight labels.
        TypedArray tipi = context.getResources().obtainTypedArray(R.array.lista_tipi);
        boolean appended = true;
        for (int i = 0; i < tipi.length(); i++) {
            // getResourceId falls back to -1 when an item is not a resource reference, and
            // getStringArray then throws Resources.NotFoundException.
            String[] tipo = context.getResources().getStringArray(tipi.getResourceId(i, -1));
            PasswordEntry passwordEntry = new PasswordEntry();
            passwordEntry.uid = tipo[0];
            passwordEntry.name = new EncryptedField(tipo[1]);
            // Icon id and mask must be decimal integers in the resource, or Integer.valueOf throws
            // NumberFormatException.
            passwordEntry.iconId = Integer.valueOf(tipo[2]);
            passwordEntry.mask = Integer.valueOf(tipo[3]);
            // field1 and field10 always get fixed labels, and items 4 to 11 fill field2 to field9.
            // For example, a 6-item array sets field2 and field3 and leaves field4 to field9 as
            // constructed.
            passwordEntry.field1 = new EncryptedField("Description");
            if (tipo.length > 4) passwordEntry.field2 = new EncryptedField(tipo[4]);
            if (tipo.length > 5) passwordEntry.field3 = new EncryptedField(tipo[5]);
            if (tipo.length > 6) passwordEntry.field4 = new EncryptedField(tipo[6]);
            if (tipo.length > 7) passwordEntry.field5 = new EncryptedField(tipo[7]);
            if (tipo.length > 8) passwordEntry.field6 = new EncryptedField(tipo[8]);
            if (tipo.length > 9) passwordEntry.field7 = new EncryptedField(tipo[9]);
            if (tipo.length > 10) passwordEntry.field8 = new EncryptedField(tipo[10]);
            if (tipo.length > 11) passwordEntry.field9 = new EncryptedField(tipo[11]);
            passwordEntry.field10 = new EncryptedField("Date Mod");
            appended = database.insertType(passwordEntry);
            if (!appended) {
                // The break still reaches recycle() below, which releases the TypedArray on both
                // exit paths; with no types at all, true is returned.
                break;
            }
        }
        tipi.recycle();
        return appended;
    }
}
