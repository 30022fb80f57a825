/*
 * Adds a text uid and a numeric duid to BaseRecord, both taken from one IdGenerator at
 * construction.
 */
package it.pelnovex.passwordid.entry;

import it.pelnovex.passwordid.utils.IdGenerator;

import java.io.Serializable;

public class DeviceRecord extends BaseRecord implements Serializable
{

	protected String uid=null;

	protected long duid;
	
	public DeviceRecord()
	{
		super();
		// hexCode and number are read from the same generator after generateHexCode, so uid and
		// duid come from one generation. The setters replace both when a record is restored.
		IdGenerator idGen = new IdGenerator();
		idGen.generateHexCode();
		uid = idGen.hexCode.toUpperCase();
		duid = idGen.number;
	} 

	public final void setDuid(long duid)
	{
		this.duid = duid;
	}

	public final void setUid(String uid)
	{
		this.uid = uid;
	}

	/**
	 * Returns [uid, duid in decimal]; both branches are equal.
	 */
	public String[] toRow(boolean encrypted)
	{
		String[] res;

		if (!encrypted)
		{
			res=new String[] { 	uid
						, 
									Long.toString(duid)};
		}
		else
		{
			res=new String[] { 	uid
						, 
									Long.toString(duid)};
		}
		
		return res;
	}

	public final String getUid()
	{
		return uid;
	}

	public final long getDuid()
	{
		return duid;
	}
	
	public String toString()
	{ 
		String str= "";
		
		str+="uid=("+uid+") ";
		str+="duid=("+duid+") ";

		return str;
	}

	
}
