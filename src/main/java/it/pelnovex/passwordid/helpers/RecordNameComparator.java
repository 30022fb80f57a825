package it.pelnovex.passwordid.helpers;

import it.pelnovex.passwordid.entry.FieldGroup;

import java.util.Comparator;

/**
 * Orders FieldGroup objects by first.value, ignoring case. Any other type throws
 * ClassCastException.
 */
public final class RecordNameComparator implements Comparator<Object>
{
    final RecordsRecyclerHelper helper;

    public RecordNameComparator(RecordsRecyclerHelper helper) {
        this.helper = helper;
    }

    @Override
    public int compare(Object o1, Object o2) {
        FieldGroup arrange = (FieldGroup) o1;
        FieldGroup arrange2 = (FieldGroup) o2;
        return arrange.first.value.compareToIgnoreCase(arrange2.first.value);
    }
}
