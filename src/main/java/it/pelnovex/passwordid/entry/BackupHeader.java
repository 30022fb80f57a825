/*
 * Holds the header values of a backup: database name, version, creation date, account and device
 * identifiers, ports, and four change stamps kept as EncryptedField values. Each stamp value is
 * expected to be 20 characters long: a timestamp in the dateFormat pattern followed by one flag
 * character. The is* methods test only the flag, and the get*Time methods only parse the
 * timestamp, so a stamp can report a time while its flag is unset. All four time getters share the
 * one dateFormat instance.
 */
package it.pelnovex.passwordid.entry;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class BackupHeader
{

		public int version;
		
		public String databaseName;
		
		public Date dateCreated;
		
		public EncryptedField email;

		public EncryptedField password;

		public String username;
		
		public String userId;

		public int portClient;
		
		public int portServer;

		public String deviceId;

		// stamps: a 19-char timestamp followed by a one-char flag ('1' = set)
		public EncryptedField newStamp;
		
		public EncryptedField editedStamp;
		
		public EncryptedField deletedStamp;

		public EncryptedField lastUpdateStamp;

		public String hostClient;
		
		/**
		 * Parses the 19-character stamp prefix. The pattern has no time zone, so parsing uses the
		 * JVM default zone.
		 */
		public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ITALY);

		/**
		 * Returns true only when newStamp and its value are non-null, the value is exactly 20
		 * characters, and the character at index 19 is '1'. A bare 19-character timestamp with no
		 * flag, or any other length, yields false.
		 */
		public final boolean isNew()
		{
			boolean res=false;
			
			if (this.newStamp!=null)
				if (this.newStamp.value!=null)
				{
					if (this.newStamp.value.length()==20)
					{
						char c=this.newStamp.value.charAt(19);
						if (c=='1')
							res=true;
					}
				}
			
			return res;
		}
		
		/**
		 * Returns the stamp's timestamp in milliseconds since the epoch and ignores the flag
		 * character. It returns 0 when the stamp or its value is null, the length is not 20, or
		 * parsing fails.
		 */
		public final long getNewTime()
		{
			long time=0;
			
			if (this.newStamp!=null)
				if (this.newStamp.value!=null)
				{
					if (this.newStamp.value.length()==20)
					{
						String s=this.newStamp.value.substring(0,19);

						Date d=null;
								
						try
						{
		    			// On a ParseException the trace is printed and time stays 0, so a caller
		    			// cannot tell a failed parse from an absent stamp.
		    			d = dateFormat.parse(s);
		    			time=d.getTime();

						}
						catch (ParseException e)
						{
							    e.printStackTrace();
						}
					}
				}
			
			return time;
		}
		
		/**
		 * Applies the isNew test to editedStamp: exactly 20 characters with '1' at index 19.
		 */
		public final boolean isEdited()
		{
			boolean res=false;
			
			if (this.editedStamp!=null)
				if (this.editedStamp.value!=null)
				{
					if (this.editedStamp.value.length()==20)
					{
						char c=this.editedStamp.value.charAt(19);
						if (c=='1')
							res=true;
					}
				}
			
			return res;
		}
		
		/**
		 * Parses editedStamp the same way as getNewTime; a flag of '0' still returns the parsed
		 * time.
		 */
		public final long getEditedTime()
		{
			long time=0;
			
			if (this.editedStamp!=null)
				if (this.editedStamp.value!=null)
				{
					if (this.editedStamp.value.length()==20)
					{
						String s=this.editedStamp.value.substring(0,19);

						Date d=null;
								
						try
						{
		    			d = dateFormat.parse(s);
		    			time=d.getTime();

						}
						catch (ParseException e)
						{
							    e.printStackTrace();
						}
					}
				}
			
			return time;
		}

		
		/**
		 * Applies the isNew test to deletedStamp.
		 */
		public final boolean isDeleted()
		{
			boolean res=false;
			
			if (this.deletedStamp!=null)
				if (this.deletedStamp.value!=null)
				{
					if (this.deletedStamp.value.length()==20)
					{
						char c=this.deletedStamp.value.charAt(19);
						if (c=='1')
							res=true;
					}
				}
	
			return res;
		}

		/**
		 * Parses deletedStamp the same way as getNewTime; 0 means absent, wrong length or
		 * unparseable.
		 */
		public final long getDeletedTime()
		{
			long time=0;
			
			if (this.deletedStamp!=null)
				if (this.deletedStamp.value!=null)
				{
					if (this.deletedStamp.value.length()==20)
					{
						String s=this.deletedStamp.value.substring(0,19);

						Date d=null;
								
						try
						{
		    			d = dateFormat.parse(s);
		    			time=d.getTime();

						}
						catch (ParseException e)
						{
							    e.printStackTrace();
						}
					}
				}
			
			return time;
		}
		
		/**
		 * Applies the isNew test to lastUpdateStamp.
		 */
		public final boolean isLastUpdated()
		{
			boolean res=false;
			
			if (this.lastUpdateStamp!=null)
				if (this.lastUpdateStamp.value!=null)
				{
					if (this.lastUpdateStamp.value.length()==20)
					{
						char c=this.lastUpdateStamp.value.charAt(19);
						if (c=='1')
							res=true;
					}
				}
			
			return res;
		}
		
		/**
		 * Parses lastUpdateStamp the same way as getNewTime.
		 */
		public final long getLastUpdateTime()
		{
			long time=0;
			
			if (this.lastUpdateStamp!=null)
				if (this.lastUpdateStamp.value!=null)
				{
					if (this.lastUpdateStamp.value.length()==20)
					{
						String s=this.lastUpdateStamp.value.substring(0,19);

						Date d=null;
								
						try
						{
		    			d = dateFormat.parse(s);
		    			time=d.getTime();

						}
						catch (ParseException e)
						{
							    e.printStackTrace();
						}
					}
				}
			
			return time;
		}

		
		/**
		 * Reads email.value, password.value and dateCreated directly, so all three must be
		 * non-null. Null string fields print as null, and the stamps and hostClient are left out.
		 */
		public final String toString()
		{
			String str= "";
		
			str+="databasename=("+databaseName+") ";
			str+="version=("+version+") ";
			str+="email=("+email.value+") ";
			str+="password=("+password.value+") ";
			str+="datecreated=("+dateCreated.toString()+") ";
			str+="username=("+username+") ";
			str+="userid=("+userId+") ";
			str+="deviceid=("+deviceId+") ";
			str+="portServer=("+portServer+") ";
			str+="portClient=("+portClient+") ";
			
			return str;
		}	
		
}
