/*
 * Holds a complete entry: category, type, ten numbered values, a note, attachment fields, counters
 * and flags. These sit on top of the uid, duid and sync flags inherited from DeviceRecord and
 * BaseRecord. The EncryptedField members hold plain text and are encrypted only on request, either
 * one value by index or the whole row through toRow(true) with the session password. getFieldNames
 * and toRow describe the same 28 columns in the same order, so a row can be handled by position.
 */
package it.pelnovex.passwordid.entry;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class FullRecord extends DeviceRecord implements Serializable
{
	public String categoryUid;

	public EncryptedField category;

	public String typeUid;

	public EncryptedField type;

	public EncryptedField value1;

	public EncryptedField value2;

	public EncryptedField value3;

	public EncryptedField value4;

	public EncryptedField value5;

	public EncryptedField value6;

	public EncryptedField value7;

	public EncryptedField value8;

	public EncryptedField value9;

	public EncryptedField value10;

	public EncryptedField note;

	public boolean hasCustomField;

	public String customTypeUid;

	public int flags;

	public EncryptedField attachmentName;

	public EncryptedField attachmentPasskey;

	public int viewCounter;

	public long palmUid;
	
	/**
	 * Column names in toRow order. Position 2, named lastaccess, carries palmUid, and notes
	 * carries note. A new array is built on each call.
	 */
	public final static String[] getFieldNames()
	{
		return new String[]
		{ 	"uid",
			"duid",
			"lastaccess",
			"categoryuid",
			"category",
			"typeuid",
			"type",
			"hascustomfield",
			"customtypeuid",
			"value1",
			"value2",
			"value3",
			"value4",
			"value5",
			"value6",
			"value7",
			"value8",
			"value9",
			"value10",
			"notes",
			"attachmentname",
			"attachmentnamepasskey",
			"flags",
			"viewcounter",
			"deleted",
			"new",
			"edited",
			"lastUpdate"
		};
		
	}
	
	/**
	 * Builds a new record under the given custom type uid. The copy gets its own uid and duid from
	 * the constructor instead of this record's. It is marked new, not edited and not deleted, and
	 * it shares this record's lastUpdate Date object.
	 */
	public final FullRecord copyWithCustomType(String customTypeuid)
	{
		FullRecord fr=new FullRecord();

		fr.palmUid = this.palmUid;
		fr.categoryUid = this.categoryUid;
		fr.typeUid = this.typeUid;
		// Each value is rewrapped in a new EncryptedField, so edits to the copy's fields leave the
		// source untouched. value1 to value10, note and both attachment fields must be non-null
		// here.
		fr.value1 = new EncryptedField(this.value1.value);
		fr.value2 = new EncryptedField(this.value2.value);
		fr.value3 = new EncryptedField(this.value3.value);
		fr.value4 = new EncryptedField(this.value4.value);
		fr.value5 = new EncryptedField(this.value5.value);
		fr.value6 = new EncryptedField(this.value6.value);
		fr.value7 = new EncryptedField(this.value7.value);
		fr.value8 = new EncryptedField(this.value8.value);
		fr.value9 = new EncryptedField(this.value9.value);
		fr.value10 = new EncryptedField(this.value10.value);
		fr.note = new EncryptedField(this.note.value);
		fr.hasCustomField = this.hasCustomField;
		fr.customTypeUid = customTypeuid; 
		fr.flags = this.flags;
		fr.attachmentName = new EncryptedField(this.attachmentName.value);
		fr.attachmentPasskey = new EncryptedField(this.attachmentPasskey.value);
		fr.viewCounter = this.viewCounter;
		fr.setNew(true);
		fr.setDeleted(false);
		fr.setEdited(false);
		fr.setLastUpdate(this.lastUpdate);

		// category and type may be null; they are copied only when present and otherwise stay null
		// in the copy.
		if (this.category!=null)
		{
			fr.category = new EncryptedField(this.category.value);
		}

		if (this.type!=null)
		{
			fr.type= new EncryptedField(this.type.value);
		}
		
		return fr;
	}
	
	/**
	 * Indices 0 to 9 select value1 to value10. A null field or null value gives an empty string;
	 * for example, getRawValue(3) with value4 unset returns "". Indices outside 0..9 return null,
	 * which separates a missing slot from an empty one.
	 */
	public final String getRawValue(int i)
	{
		String value;

		switch (i)
		{
		case 0:
			value = (this.value1 == null) ? "" : (this.value1.value == null) ? ""
					: this.value1.value;
			break;
		case 1:
			value = (this.value2 == null) ? "" : (this.value2.value == null) ? ""
					: this.value2.value;
			break;
		case 2:
			value = (this.value3 == null) ? "" : (this.value3.value == null) ? ""
					: this.value3.value;
			break;
		case 3:
			value = (this.value4 == null) ? "" : (this.value4.value == null) ? ""
					: this.value4.value;
			break;
		case 4:
			value = (this.value5 == null) ? "" : (this.value5.value == null) ? ""
					: this.value5.value;
			break;
		case 5:
			value = (this.value6 == null) ? "" : (this.value6.value == null) ? ""
					: this.value6.value;
			break;
		case 6:
			value = (this.value7 == null) ? "" : (this.value7.value == null) ? ""
					: this.value7.value;
			break;
		case 7:
			value = (this.value8 == null) ? "" : (this.value8.value == null) ? ""
					: this.value8.value;
			break;
		case 8:
			value = (this.value9 == null) ? "" : (this.value9.value == null) ? ""
					: this.value9.value;
			break;
		case 9:
			value = (this.value10 == null) ? "" : (this.value10.value == null) ? ""
					: this.value10.value;
			break;
		default:
			value = null;
		}

		return value;
	}

	/**
	 * Uses the same index mapping as getRawValue, but encrypts with pass. For a present field,
	 * encrypt(pass) runs once for the null test and again for the result, and the second call's
	 * output is returned. A missing field or null cipher result gives "", and an index outside
	 * 0..9 gives null.
	 */
	public final String getEncryptedValue(int i, String pass)
	{
		String value;

		switch (i)
		{
		case 0:
			value = (this.value1 == null) ? "" : (this.value1.encrypt(pass) == null) ? ""
					: this.value1.encrypt(pass);
			break;
		case 1:
			value = (this.value2 == null) ? "" : (this.value2.encrypt(pass) == null) ? ""
					: this.value2.encrypt(pass);
			break;
		case 2:
			value = (this.value3 == null) ? "" : (this.value3.encrypt(pass) == null) ? ""
					: this.value3.encrypt(pass);
			break;
		case 3:
			value = (this.value4 == null) ? "" : (this.value4.encrypt(pass) == null) ? ""
					: this.value4.encrypt(pass);
			break;
		case 4:
			value = (this.value5 == null) ? "" : (this.value5.encrypt(pass) == null) ? ""
					: this.value5.encrypt(pass);
			break;
		case 5:
			value = (this.value6 == null) ? "" : (this.value6.encrypt(pass) == null) ? ""
					: this.value6.encrypt(pass);
			break;
		case 6:
			value = (this.value7 == null) ? "" : (this.value7.encrypt(pass) == null) ? ""
					: this.value7.encrypt(pass);
			break;
		case 7:
			value = (this.value8 == null) ? "" : (this.value8.encrypt(pass) == null) ? ""
					: this.value8.encrypt(pass);
			break;
		case 8:
			value = (this.value9 == null) ? "" : (this.value9.encrypt(pass) == null) ? ""
					: this.value9.encrypt(pass);
			break;
		case 9:
			value = (this.value10 == null) ? "" : (this.value10.encrypt(pass) == null) ? ""
					: this.value10.encrypt(pass);
			break;
		default:
			value = null;
		}

		return value;
	}

	/**
	 * Stores v by reference for indices 0 to 9 and silently ignores any other index. Passing null
	 * clears the slot, which getRawValue then reports as "".
	 */
	public final void setValue(int i, EncryptedField v)
	{

		switch (i)
		{
		case 0:
			this.value1 = v;
			break;
		case 1:
			this.value2 = v;
			break;
		case 2:
			this.value3 = v;
			break;
		case 3:
			this.value4 = v;
			break;
		case 4:
			this.value5 = v;
			break;
		case 5:
			this.value6 = v;
			break;
		case 6:
			this.value7 = v;
			break;
		case 7:
			this.value8 = v;
			break;
		case 8:
			this.value9 = v;
			break;
		case 9:
			this.value10 = v;
			break;
		}
	}

	/**
	 * Works like getEncryptedValue(int, String) but uses the session password held by each field's
	 * AppSession.
	 */
	public final String getEncryptedValue(int i)
	{
		String value;

		switch (i)
		{
		case 0:
			value = (this.value1 == null) ? "" : (this.value1.encrypt() == null) ? ""
					: this.value1.encrypt();
			break;
		case 1:
			value = (this.value2 == null) ? "" : (this.value2.encrypt() == null) ? ""
					: this.value2.encrypt();
			break;
		case 2:
			value = (this.value3 == null) ? "" : (this.value3.encrypt() == null) ? ""
					: this.value3.encrypt();
			break;
		case 3:
			value = (this.value4 == null) ? "" : (this.value4.encrypt() == null) ? ""
					: this.value4.encrypt();
			break;
		case 4:
			value = (this.value5 == null) ? "" : (this.value5.encrypt() == null) ? ""
					: this.value5.encrypt();
			break;
		case 5:
			value = (this.value6 == null) ? "" : (this.value6.encrypt() == null) ? ""
					: this.value6.encrypt();
			break;
		case 6:
			value = (this.value7 == null) ? "" : (this.value7.encrypt() == null) ? ""
					: this.value7.encrypt();
			break;
		case 7:
			value = (this.value8 == null) ? "" : (this.value8.encrypt() == null) ? ""
					: this.value8.encrypt();
			break;
		case 8:
			value = (this.value9 == null) ? "" : (this.value9.encrypt() == null) ? ""
					: this.value9.encrypt();
			break;
		case 9:
			value = (this.value10 == null) ? "" : (this.value10.encrypt() == null) ? ""
					: this.value10.encrypt();
			break;
		default:
			value = null;
		}

		return value;
	}

	/**
	 * Produces the 28 columns named by getFieldNames. With encrypted set, category, type, the ten
	 * values, note and both attachment fields pass through encrypt() with the session password.
	 * Uids, counters, booleans and lastUpdate stay plain in both modes.
	 */
	public final String[] toRow(boolean encrypted)
	{
		String[] res;
		// Built on each call. lastUpdate is written in the same layout that BackupHeader stamps
		// use, and it must be non-null, as must every EncryptedField read below.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ITALY);

		if (!encrypted)
		{
			res = new String[] { getUid(), Long.toString(getDuid()),
					Long.toString(palmUid), categoryUid, category.value,
					typeUid, type.value, hasCustomField ? "true" : "false",
					customTypeUid, value1.value, value2.value, value3.value,
					value4.value, value5.value, value6.value, value7.value,
					value8.value, value9.value, value10.value, note.value,
					attachmentName.value, attachmentPasskey.value,
					Integer.toString(flags), Integer.toString(viewCounter),
					isDeleted() ? "true" : "false", isNew() ? "true" : "false",
					isEdited() ? "true" : "false",
					dateFormatter.format(getLastUpdate()) };
		}
		else
		{
			res = new String[] { getUid(), Long.toString(getDuid()),
					Long.toString(palmUid), categoryUid, category.encrypt(),
					typeUid, type.encrypt(), hasCustomField ? "true" : "false",
					customTypeUid, value1.encrypt(), value2.encrypt(),
					value3.encrypt(), value4.encrypt(), value5.encrypt(),
					value6.encrypt(), value7.encrypt(), value8.encrypt(),
					value9.encrypt(), value10.encrypt(), note.encrypt(),
					attachmentName.encrypt(), attachmentPasskey.encrypt(),
					Integer.toString(flags), Integer.toString(viewCounter),
					isDeleted() ? "true" : "false", isNew() ? "true" : "false",
					isEdited() ? "true" : "false",
					dateFormatter.format(getLastUpdate()) };
		}

		return res;
	}

	/**
	 * Reads each value, note and attachment field directly, so all of them must be non-null.
	 * Category and type appear only through their uids.
	 */
	public final String toString()
	{
		String str = "";

		str += "uid=(" + this.uid + ") ";
		str += "duid=(" + this.duid + ") ";
		str += "palmuid=(" + this.palmUid + ") ";
		str += "categoryuid=(" + this.categoryUid + ") ";
		str += "typeuid=(" + this.typeUid + ") ";
		str += "value1=(" + this.value1.value + ") ";
		str += "value2=(" + this.value2.value + ") ";
		str += "value3=(" + this.value3.value + ") ";
		str += "value4=(" + this.value4.value + ") ";
		str += "value5=(" + this.value5.value + ") ";
		str += "value6=(" + this.value6.value + ") ";
		str += "value7=(" + this.value7.value + ") ";
		str += "value8=(" + this.value8.value + ") ";
		str += "value9=(" + this.value9.value + ") ";
		str += "value10=(" + this.value10.value + ") ";
		str += "note=(" + this.note.value + ") ";
		str += "hascustomfield=(" + this.hasCustomField + ") ";
		str += "customtypeuid=(" + this.customTypeUid + ") ";
		str += "flags=(" + this.flags + ") ";
		str += "ATTACHMENTNAME=(" + this.attachmentName.value + ") ";
		str += "ATTACHMENTNPASSKEY=(" + this.attachmentPasskey.value + ") ";
		str += "VIEWCOUNTER=(" + this.viewCounter + ") ";
		str += "Deleted=(" + Boolean.toString(isDeleted()) + ") ";
		str += "New=(" + Boolean.toString(isNew()) + ") ";
		str += "Edited=(" + Boolean.toString(isEdited()) + ") ";
		str += "LastUpdate=(" + getLastUpdate() + ") ";

		return str;
	}

}
