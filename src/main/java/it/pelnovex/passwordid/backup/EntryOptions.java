/*
 * Mutable holder of optional entry flags, a field index and two strings.
 */
package it.pelnovex.passwordid.backup;

// options optionali
public final class EntryOptions {
	public boolean enabled;
	public boolean locked;
	public boolean checked;
	public int fieldIndex;
	public String hint;
	public String title;
}
