package com.bravitix.client

/**
 * Orders variable entries by their lowercased key.
 */

class ListAllVarsComparator : Comparator<Map.Entry<String, *>> {
    /**
     * Keys differing only in case compare as equal (0), so their relative order is left to the
     * sort.
     */
    override fun compare(a: Map.Entry<String, *>, b: Map.Entry<String, *>): Int =
        compareValues(a.key.lowercase(), b.key.lowercase())
}
