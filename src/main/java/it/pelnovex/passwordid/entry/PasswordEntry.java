/*
 * Holds one password record: a name, ten numbered EncryptedField slots, an icon id, a mask and a
 * hex uid, on top of the new, edited and deleted flags and last-update time that BaseRecord keeps.
 * Every instance starts with a generated uid, new set to true and deleted and edited set to false.
 * create then replaces the uid and fills in default labels. Indexes 0..9 reach field1..field10 to
 * read plaintext, read encrypted text or replace a slot. toRow flattens the record into 18 strings
 * in getColumnNames order, while copy and clone build a duplicate under a new uid.
 */
package it.pelnovex.passwordid.entry;

import it.pelnovex.passwordid.utils.IdGenerator;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class PasswordEntry extends BaseRecord
{

    /**
     * Plaintext is read from each EncryptedField's value and encrypted form from encrypt(); toRow,
     * copy and toString read name and all ten slots directly, so these need all eleven set, as
     * create and copy leave them.
     */
    public EncryptedField name;
    public EncryptedField field1;
    public EncryptedField field2;
    public EncryptedField field3;
    public EncryptedField field4;
    public EncryptedField field5;
    public EncryptedField field6;
    public EncryptedField field7;
    public EncryptedField field8;
    public EncryptedField field9;
    public EncryptedField field10;
    /**
     * create sets both iconId and mask to 0; toRow writes mask through Long.toString, which gives
     * the same digits as the int.
     */
    public int iconId;
    public int mask;
    /**
     * Set by the constructor to an uppercased generated hex code, then replaced by the caller's id
     * in create.
     */
    public String uid;

    public PasswordEntry()
    {
        this.uid = null;
        //generating a new id
        IdGenerator generator = new IdGenerator();
        generator.generateHexCode();
        this.uid = generator.hexCode.toUpperCase(Locale.getDefault());
        // setting default values
        setNew(true);
        setDeleted(false);
        setEdited(false);
    }

    public static PasswordEntry create(String id)
    {
        // The uid generated here is overwritten on the next line, but the flags the constructor
        // set (new true, deleted and edited false) are kept.
        PasswordEntry entry = new PasswordEntry();
        entry.uid = id;
        entry.iconId = 0;
        entry.mask = 0;
        // Default labels: the name becomes "Unfiled" and slot N gets "FieldN", so index 0 holds
        // "Field1".
        entry.name = new EncryptedField("Unfiled");
        entry.field1 = new EncryptedField("Field1");
        entry.field2 = new EncryptedField("Field2");
        entry.field3 = new EncryptedField("Field3");
        entry.field4 = new EncryptedField("Field4");
        entry.field5 = new EncryptedField("Field5");
        entry.field6 = new EncryptedField("Field6");
        entry.field7 = new EncryptedField("Field7");
        entry.field8 = new EncryptedField("Field8");
        entry.field9 = new EncryptedField("Field9");
        entry.field10 = new EncryptedField("Field10");
        return entry;
    }

    public static String[] getColumnNames()
    {
        // Order matters: toRow fills its array in exactly this sequence of 18 names, so a column
        // added here needs a matching entry in both branches of toRow.
        return new String[]
                {
                        "uid", "name", "iconid", "mask", "field1", "field2", "field3", "field4", "field5",
                        "field6", "field7", "field8", "field9", "field10", "deleted", "new", "edited", "lastUpdate",
                };
    }

    /**
     * Index is zero-based while slot names start at 1, so getFieldValue(3) returns field4.value. A
     * null slot gives "", and an index outside 0..9 matches no case and leaves out null.
     */
    public final String getFieldValue(int field)
    {
        String out = null;
        switch (field)
        {
            case 0:
                out = field1 == null ? "" : field1.value;
                break;
            case 1:
                out = field2 == null ? "" : field2.value;
                break;
            case 2:
                out = field3 == null ? "" : field3.value;
                break;
            case 3:
                out = field4 == null ? "" : field4.value;
                break;
            case 4:
                out = field5 == null ? "" : field5.value;
                break;
            case 5:
                out = field6 == null ? "" : field6.value;
                break;
            case 6:
                out = field7 == null ? "" : field7.value;
                break;
            case 7:
                out = field8 == null ? "" : field8.value;
                break;
            case 8:
                out = field9 == null ? "" : field9.value;
                break;
            case 9:
                out = field10 == null ? "" : field10.value;
                break;
        }
        return out;
    }

    /**
     * Uses the same index mapping as getFieldValue, but encrypts with the given password. Any index
     * outside 0..9 gives null.
     */
    public final String getFieldText(int field, String password)
    {
        String out = null;
        switch (field)
        {
            case 0:
                out = field1 == null ? "" : field1.encrypt(password);
                break;
            case 1:
                out = field2 == null ? "" : field2.encrypt(password);
                break;
            case 2:
                out = field3 == null ? "" : field3.encrypt(password);
                break;
            case 3:
                out = field4 == null ? "" : field4.encrypt(password);
                break;
            case 4:
                out = field5 == null ? "" : field5.encrypt(password);
                break;
            case 5:
                out = field6 == null ? "" : field6.encrypt(password);
                break;
            case 6:
                out = field7 == null ? "" : field7.encrypt(password);
                break;
            case 7:
                out = field8 == null ? "" : field8.encrypt(password);
                break;
            case 8:
                out = field9 == null ? "" : field9.encrypt(password);
                break;
            case 9:
                out = field10 == null ? "" : field10.encrypt(password);
                break;
        }
        return out;
    }

    /**
     * Uses the same zero-based mapping, so setField(0, f) replaces field1; an index outside 0..9
     * changes nothing, and a null stored here reads back as "" from getFieldValue and
     * getFieldText.
     */
    public final void setField(int field, EncryptedField value)
    {
        switch (field)
        {
            case 0:
                this.field1 = value;
                break;
            case 1:
                this.field2 = value;
                break;
            case 2:
                this.field3 = value;
                break;
            case 3:
                this.field4 = value;
                break;
            case 4:
                this.field5 = value;
                break;
            case 5:
                this.field6 = value;
                break;
            case 6:
                this.field7 = value;
                break;
            case 7:
                this.field8 = value;
                break;
            case 8:
                this.field9 = value;
                break;
            case 9:
                this.field10 = value;
                break;
        }
    }

   /**
    * Uses the same 0..9 index mapping and encrypts with the session password. A null field gives
    * "", and any other index gives null.
    */
   public final String getFieldText(int field)
    {
        String out = null;
        switch (field)
        {
            case 0:
                out = field1 == null ? "" : field1.encrypt();
                break;
            case 1:
                out = field2 == null ? "" : field2.encrypt();
                break;
            case 2:
                out = field3 == null ? "" : field3.encrypt();
                break;
            case 3:
                out = field4 == null ? "" : field4.encrypt();
                break;
            case 4:
                out = field5 == null ? "" : field5.encrypt();
                break;
            case 5:
                out = field6 == null ? "" : field6.encrypt();
                break;
            case 6:
                out = field7 == null ? "" : field7.encrypt();
                break;
            case 7:
                out = field8 == null ? "" : field8.encrypt();
                break;
            case 8:
                out = field9 == null ? "" : field9.encrypt();
                break;
            case 9:
                out = field10 == null ? "" : field10.encrypt();
                break;
        }
        return out;
    }

    @Override
    public final Object clone()
    {
        // Delegates to copy rather than Object.clone, so the clone gets a newly generated uid and
        // a name with "copy" appended.
        return copy();
    }

    @Override
    public final String[] toRow(boolean encryptedFieldvalue)
    {
        String[] row = null;
        // A new formatter on each call means no SimpleDateFormat instance is shared between calls;
        // the pattern is fixed, so the row date looks like 2000-01-31 13:05:09.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALY);

        // The encrypted branch calls encrypt() with no password, the same form getFieldText(int)
        // produces; the uid, numbers, flags and date are never encrypted.
        if (encryptedFieldvalue)
        {
            row = new String[]
                    {
                            uid, name.encrypt(), Integer.toString(iconId), Long.toString(mask),
                            field1.encrypt(), field2.encrypt(), field3.encrypt(), field4.encrypt(),
                            field5.encrypt(), field6.encrypt(), field7.encrypt(), field8.encrypt(),
                            field9.encrypt(), field10.encrypt(), isDeleted() ? "true" : "false",
                            isNew() ? "true" : "false", isEdited() ? "true" : "false",
                            sdf.format(getLastUpdate()),
                    };
        } else
        {
            // Plaintext branch: identical layout, with each EncryptedField's value in place of its
            // encrypted form.
            row = new String[]
                    {
                            uid, name.value, Integer.toString(iconId), Long.toString(mask),
                            field1.value, field2.value, field3.value, field4.value,
                            field5.value, field6.value, field7.value, field8.value,
                            field9.value, field10.value, isDeleted() ? "true" : "false",
                            isNew() ? "true" : "false", isEdited() ? "true" : "false",
                            sdf.format(getLastUpdate()),
                    };
        }
        return row;
    }


    public final PasswordEntry copy()
    {
        // The constructor gives the copy a uid of its own and resets its flags; uid is not copied
        // across, so the duplicate is a separate record.
        PasswordEntry entry = new PasswordEntry();
        entry.iconId = iconId;
        entry.mask = mask;
        // The suffix is appended with no space, so a name "Bank" becomes "Bankcopy", and copying
        // again gives "Bankcopycopy".
        entry.name = new EncryptedField(name.value + "copy");
        // Each slot is wrapped in a new EncryptedField built from the plaintext, so later setField
        // or slot changes on one entry do not replace the other's objects.
        entry.field1 = new EncryptedField(field1.value);
        entry.field2 = new EncryptedField(field2.value);
        entry.field3 = new EncryptedField(field3.value);
        entry.field4 = new EncryptedField(field4.value);
        entry.field5 = new EncryptedField(field5.value);
        entry.field6 = new EncryptedField(field6.value);
        entry.field7 = new EncryptedField(field7.value);
        entry.field8 = new EncryptedField(field8.value);
        entry.field9 = new EncryptedField(field9.value);
        entry.field10 = new EncryptedField(field10.value);
        // These calls must come after construction because they overwrite the new, deleted and
        // edited defaults the constructor set with this entry's state, along with its last-update
        // time.
        entry.setDeleted(deletedFlag);
        entry.setEdited(editedFlag);
        entry.setNew(newFlag);
        entry.setLastUpdate(lastUpdate);
        return entry;
    }

    @Override
    public final String toString()
    {
        String out = "";
        // Flags are read once through the accessors and reused below as "true" or "false".
        boolean deleted = isDeleted(), _new = isNew(), edited = isEdited();

        // Each part is written as key=(value) followed by a space, with slots shown in plaintext,
        // for example uid=(AB12) name=(Bank) ...
        out += "uid=(" + uid + ") ";
        out += "name=(" + name.value + ") ";
        out += "iconid=(" + iconId + ") ";
        out += "mask=(" + mask + ") ";
        out += "field1=(" + field1.value + ") ";
        out += "field2=(" + field2.value + ") ";
        out += "field3=(" + field3.value + ") ";
        out += "field4=(" + field4.value + ") ";
        out += "field5=(" + field5.value + ") ";
        out += "field6=(" + field6.value + ") ";
        out += "field7=(" + field7.value + ") ";
        out += "field8=(" + field8.value + ") ";
        out += "field9=(" + field9.value + ") ";
        out += "field10=(" + field10.value + ") ";
        out += "Deleted=(" + (deleted ? "true" : "false") + ") ";
        out += "New=(" + (_new ? "true" : "false") + ") ";
        out += "Edited=(" + (edited ? "true" : "false") + ") ";
        // Unlike toRow, the last-update value is printed through its own string conversion, not
        // the yyyy-MM-dd HH:mm:ss pattern.
        out += "LastUpdate=(" + getLastUpdate() + ") ";
        return out;
    }
}
