package it.pelnovex.passwordid.entry;

import it.pelnovex.crypto.DesCipher;
import it.pelnovex.passwordid.AppSession;

import java.io.Serializable;

public final class EncryptedField implements Serializable
{
	public EncryptedField()
	{
		keys=AppSession.getInstance();
	}

	public EncryptedField(String value)
	{
		this.value=value;
		keys=AppSession.getInstance();
	}

	public static String BLANK = "        ";

	public String value = "";

	AppSession keys = null;


	/**
	 * Decodes the stored value with the session password.
	 */
	public final String decrypt()
	{
		return DesCipher.encrypt(value,keys.getPassword());
	}

	/**
	 * Decodes the stored value with the given password.
	 */
	public final String decrypt(String pass)
	{
		return DesCipher.encrypt(value,pass);
	}

	/**
	 * Stores the payload encoded with the default key.
	 */
	public final void encrypt(String payloadString)
	{
		value=DesCipher.decryptDefault(payloadString);
	}

	/**
	 * Stores the payload encoded with the session password.
	 */
	public final void encryptWithKey(String payloadString)
	{
		value=DesCipher.decrypt(payloadString,keys.getPassword());
	}
	
}
