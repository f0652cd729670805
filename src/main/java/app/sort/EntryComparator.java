/*
 * Orders FlexField entries by their keys using Kotlin's compareValues, which places null keys
 * first.
 */
package app.sort;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class EntryComparator<T> implements Comparator {
    @Override
    public final int compare(Object o1, Object o2) {
        // Any argument that is not a FlexField throws ClassCastException at the cast.
        return ComparisonsKt.compareValues(((FlexField) o1).getKey(), ((FlexField) o2).getKey());
    }
}
