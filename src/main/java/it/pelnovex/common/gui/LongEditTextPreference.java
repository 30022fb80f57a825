/*
 * Lets an EditTextPreference edit a value stored as a long rather than as text, converting in both
 * directions.
 */
package it.pelnovex.common.gui;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class LongEditTextPreference extends EditTextPreference
{
    public LongEditTextPreference(final Context context) {
        super(context);
    }
    
    public LongEditTextPreference(final Context context, final AttributeSet set) {
        super(context, set);
    }
    
    public LongEditTextPreference(final Context context, final AttributeSet set, final int defStyleAttr) {
        super(context, set, defStyleAttr);
    }
    
    @Override
    protected String getPersistedString(final String defaultReturnValue) {
        // The default is ignored: with nothing stored, the field shows -1.
        return String.valueOf(this.getPersistedLong(-1L));
    }
    
    @Override
    protected boolean persistString(final String value) {
        try {
            // Text past the long range, such as 9223372036854775808, also throws
            // NumberFormatException and is refused.
            return this.persistLong(Long.valueOf(value));
        } catch (NumberFormatException e) {
            // Empty or non-numeric text is refused: the stored value stays.
            return false;
        }
    }
}
