/*
 * Plain holder of a version, a date, a user and device name, an export boolean, item counters and
 * an int error value. Apart from toString it has no behavior.
 */
package it.pelnovex.passwordid.entry;

import java.util.Date;

public final class ExportInfo 
{
		public int version;

		public Date dateLastImportExport; 

		public String username1;
		
		public String deviceid1;

		public boolean export;

		public int numRecords;
		
		public int numCategories;
		
		public int numCustomTypes;
		
		public int numTypes;

		public int numSyncro;
		
		public int numImportExport;

		public int error;
		
		/**
		 * Concatenation prints a null date or null name as null. Counters and error read 0 until
		 * set, the int default.
		 */
		public final String toString()
		{
			String str= "";
		
			str+="version=("+version+") ";
			str+="dateLastImportExport=("+dateLastImportExport+") ";
			str+="username1=("+username1+") ";
			str+="deviceid1=("+deviceid1+") ";
			str+="export=("+export+") ";
			str+="numRecords=("+numRecords+") ";
			str+="numCategories=("+numCategories+") ";
			str+="numCustomTypes=("+numCustomTypes+") ";
			str+="numTypes=("+numTypes+") ";
			str+="numSyncro=("+numSyncro+") ";
			str+="numImportExport=("+numImportExport+") ";
			str+="error=("+error+") ";
			
			return str;
		}	
		
}
