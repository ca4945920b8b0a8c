/*
 * Holds matched contacts alongside counts of matched and scanned entries.
 */
package com.quanoro.nativeapp

data class KrewContactMatch(val contacts: List<KrewUser>, val matched: Int, val scanned: Int)
