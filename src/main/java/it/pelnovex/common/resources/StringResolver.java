/*
 * Looks up string resources by id through the Context given at construction, either plain or
 * formatted with arguments.
 */
package it.pelnovex.common.resources;

import android.content.Context;

public final class StringResolver
{
    Context context;

    public StringResolver(final Context context) {
        this.context = context;
    }

    public final String getString(int id) {
        return context.getString(id);
    }
    public final String getFormattedString(int id, Object... formatArgs) {
        return context.getString(id, formatArgs);
    }
}
