/*
 * Lets an EditTextPreference edit a value stored as an int rather than as text, converting in both
 * directions.
 */
package it.pelnovex.common.gui;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class IntEditTextPreference extends EditTextPreference
{
    public IntEditTextPreference(final Context context) {
        super(context);
    }
    
    public IntEditTextPreference(final Context context, final AttributeSet set) {
        super(context, set);
    }
    
    public IntEditTextPreference(final Context context, final AttributeSet set, final int defStyleAttr) {
        super(context, set, defStyleAttr);
    }
    
    @Override
    protected String getPersistedString(final String defaultReturnValue) {
        // The default is ignored: with nothing stored, the field shows -1.
        return String.valueOf(this.getPersistedInt(-1));
    }
    
    @Override
    protected boolean persistString(final String value) {
        try {
            // Text that overflows int, such as 3000000000, also throws NumberFormatException and
            // is refused.
            return this.persistInt(Integer.valueOf(value));
        } catch (NumberFormatException e) {
            // Empty or non-numeric text is refused: the stored value stays.
            return false;
        }
    }
}
