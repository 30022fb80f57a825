/*
 * Holds a version, a last-sync date, two username/device-id pairs, a client port and a host, and
 * writes them as an eight-column row.
 */
package it.pelnovex.passwordid.entry;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class SyncInfo 
{
		public int version;

		public Date dateLastSyncro; 

		public String username1;
		
		public String deviceid1;

		public String username2;
		
		public String deviceid2; 
		
		public int portClient; 

		public String hostClient;

		/**
		 * Names follow the column order of toRow, so position i in each refers to the same value.
		 */
		public static String[] getFieldNames()
		{
			return new String[]
								{ "version","dateLastSyncro","username1","deviceid1","username2","deviceid2","portClient","hostClient"
								}	
						;	 
		}
		
		/**
		 * Concatenation prints unset strings and a null date as null.
		 */
		public final String toString()
		{
			String str= "";
		
			str+="version=("+version+") ";
			str+="dateLastSyncro=("+dateLastSyncro+") ";
			str+="username1=("+username1+") ";
			str+="deviceid1=("+deviceid1+") ";
			str+="username2=("+username2+") ";
			str+="deviceid2=("+deviceid2+") ";
			str+="portClient=("+portClient+") ";
			str+="hostClient=("+hostClient+") ";
			
			return str;
		}	

		/**
		 * The encrypted flag changes nothing, because both branches return the same plain columns.
		 * dateLastSyncro is formatted as yyyy-MM-dd HH:mm:ss and must be non-null. Null names or a
		 * null host pass through as null entries.
		 */
		public final String[] toRow(boolean encrypted)
		{
			String[] res;
			SimpleDateFormat dateFormatter=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ITALY);

			if (!encrypted)
			{
				res=new String[] { 	Integer.toString(version),
										dateFormatter.format(dateLastSyncro),
										username1,
										deviceid1,
										username2,
										deviceid2,
										Integer.toString(portClient),
										hostClient };
			}
			else
			{
				res=new String[] { 	Integer.toString(version),
										dateFormatter.format(dateLastSyncro),
										username1,
										deviceid1,
										username2,
										deviceid2,
										Integer.toString(portClient),
										hostClient };
				
			}
			
			return res;
		}
}
