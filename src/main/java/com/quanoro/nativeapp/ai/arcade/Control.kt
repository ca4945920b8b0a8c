package com.quanoro.nativeapp.ai.arcade

/** A virtual controller button. */
data class Control(val key: Key, val label: String, val repeat: Boolean = false)
