/*
 * Comparator giving the same order as the inline comparators in RecordsRecyclerHelper.loadRecords
 * and setRecords. For example, "apple" sorts before "Banana" because case is ignored.
 */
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
        FieldGroup left = (FieldGroup) o1;
        FieldGroup right = (FieldGroup) o2;
        return left.first.value.compareToIgnoreCase(right.first.value);
    }
}
