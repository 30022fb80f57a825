/*
 * Base for stored records: a last-update date plus new, edited and deleted flags with plain
 * accessors. The flags start false and lastUpdate starts null. Subclasses override toRow and
 * toString to add their own columns.
 */
package it.pelnovex.passwordid.entry;

import java.io.Serializable;
import java.util.Date;

public class BaseRecord implements Serializable
{
	public static String EMPTY_UID="000000000000000";
	public static String DEFAULT_CATEGORY="Unfiled";

	protected Date lastUpdate;
	
	//syncro parameters
	protected boolean newFlag=false;
	protected boolean editedFlag=false;
	protected boolean deletedFlag=false;

	public final void setLastUpdate(Date lastUpdate) 
	{
		this.lastUpdate = lastUpdate;
	}
	
	public final void setNew(boolean flag)
	{
		this.newFlag=flag;
	}

	public final boolean isNew()
	{
		return newFlag;
	}
	
	public final void setEdited(boolean flag)
	{
		this.editedFlag=flag;
	}

	public final boolean isEdited()
	{
		return editedFlag;
	}

	public final void setDeleted(boolean flag)
	{
		this.deletedFlag=flag;
	}

	public final boolean isDeleted()
	{
		return deletedFlag;
	}

	public final Date getLastUpdate() 
	{ 
		return lastUpdate; 
	}

	/**
	 * Both branches build the same single column, so the encrypted flag has no effect at this
	 * level. lastUpdate must be non-null before this is called.
	 */
	public String[] toRow(boolean encrypted)
	{
		String[] res;

		if (!encrypted)
		{
			res=new String[] { lastUpdate.toString() };
		}
		else
		{
			res=new String[] { lastUpdate.toString() };
		}
		
		return res;
	}

	/**
	 * Uses string concatenation, so a null lastUpdate prints as null instead of failing.
	 */
	public String toString()
	{ 
		String str= "";
		
		str+="nuovo=(" + newFlag + ") ";
		str+="editato=(" + editedFlag + ") ";
		str+="cancellato=(" + deletedFlag + ") ";
		str+="ultimoaggiornamento=(" + lastUpdate + ") ";
		return str;
	}

	
}
