/*
 * Wraps one string value and converts it to and from cipher text through DesCipher. The session
 * password comes from the AppSession captured when the field is built.
 */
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

	/**
	 * Starts empty with the no-argument constructor. The one-argument constructor stores whatever
	 * it receives, including null.
	 */
	public String value = "";

	/**
	 * Consulted on every encrypt() and decrypt(String) call. The password overload and
	 * decryptDefault never read it.
	 */
	AppSession keys = null;


	/**
	 * Encrypts the held value with the session password.
	 */
	public final String encrypt()
	{
		return DesCipher.encrypt(value,keys.getPassword());
	}

	/**
	 * Encrypts the held value with the given password.
	 */
	public final String encrypt(String pass)
	{
		return DesCipher.encrypt(value,pass);
	}

	/**
	 * Holds the payload decrypted with the default key.
	 */
	public final void decryptDefault(String payloadString)
	{
		value=DesCipher.decryptDefault(payloadString);
	}

	/**
	 * Holds the payload decrypted with the session password.
	 */
	public final void decrypt(String payloadString)
	{
		value=DesCipher.decrypt(payloadString,keys.getPassword());
	}
	
}
