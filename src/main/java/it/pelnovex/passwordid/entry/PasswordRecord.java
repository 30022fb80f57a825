/*
 * A record with a generated uid and a name kept as an EncryptedField. It writes six columns whose
 * order getFieldNames and toRow share, so entry i of each matches.
 */
package it.pelnovex.passwordid.entry;

import it.pelnovex.passwordid.utils.IdGenerator;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class PasswordRecord extends BaseRecord
{
	public String uid=null;
	public EncryptedField name;

	public PasswordRecord()
	{
		super();
		// Only hexCode is used, uppercased in the default locale. The inherited flags start false
		// and lastUpdate starts null until set.
		IdGenerator idGen = new IdGenerator();
		idGen.generateHexCode();
		uid = idGen.hexCode.toUpperCase(Locale.getDefault());
	}  
	
	public final static String[] getFieldNames()
	{
		return new String[]
		{ "uid","name","deleted","new","edited","lastUpdate" };
	}
	
	/**
	 * The two modes differ only in the name column, which is encrypted with the session password
	 * when encrypted is true. name and lastUpdate must be non-null before this is called.
	 */
	public final String[] toRow(boolean encrypted)
	{
		String[] res;
		SimpleDateFormat dateFormatter=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ITALY);

		if (!encrypted)
		{
			res=new String[] { 	uid
						, 
									name.value
						, isDeleted()?"true":"false"
						, isNew()?"true":"false"
						, isEdited()?"true":"false"
						, dateFormatter.format(getLastUpdate())
						};
		}
		else
		{
			res=new String[] { 	uid
						, 
									name.encrypt()
						, isDeleted()?"true":"false"
						, isNew()?"true":"false"
						, isEdited()?"true":"false"
						, dateFormatter.format(getLastUpdate())
						 };
		}
		
		return res;
	}

	
	public final String toString()
	{
		String str= "";
	
		str+="uid=("+uid+") ";
		str+="name=("+name.value+") ";
		str+="Deleted=("+(isDeleted()?"true":"false")+") ";
		str+="New=("+(isNew()?"true":"false")+") ";
		str+="Edited=("+(isEdited()?"true":"false")+") ";
		str+="LastUpdate=("+getLastUpdate()+") ";
		
		return str;
	}	
		

}
