package com.zenratix.health.sdk

/** Orders map entries by their count, largest first. */
private class PayloadSummaryComparator<T> : Comparator<MutableMap.MutableEntry<T, Int>> {
    override fun compare(first: MutableMap.MutableEntry<T, Int>, second: MutableMap.MutableEntry<T, Int>): Int {
        // Operands are swapped to sort in descending order: counts 5 and 2 put 5 first.
        return compareValues(second.value, first.value)
    }
}
