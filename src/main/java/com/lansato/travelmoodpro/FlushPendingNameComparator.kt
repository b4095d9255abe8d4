/*
 * Orders files by name in case-sensitive lexicographic string order, ignoring parent paths.
 */
package com.lansato.travelmoodpro

import java.io.File

class FlushPendingNameComparator : Comparator<File> {
    override fun compare(o1: File, o2: File) = compareValues(o1.name, o2.name)
}
